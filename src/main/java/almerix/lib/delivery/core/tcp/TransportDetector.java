/*
 * Looks at the first inbound buffer on a channel to choose between HTTP and TCP, then swaps the
 * endpoint's transport and router and replays that same buffer into the changed pipeline. A buffer
 * with no line feed, or whose first line lacks the HTTP/1.1 token, is treated as TCP. The static
 * injector and the transport field must both be set before the first read, because setup uses them
 * to build the new components and to reach the endpoint.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Inject;
import com.google.inject.Injector;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufProcessor;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.http.HttpRouter;
import almerix.lib.delivery.core.http.HttpTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects whether the incoming client is having http protocol or tcp protocol.
 * Detection is based on first line HTTP/1.1
 */
public class TransportDetector extends ChannelInboundHandlerAdapter  implements NamedHandler{
    public static final String DETECT_CHARSET = "UTF-8";
    public static final String HTTP_STRING = "HTTP/1.1";
    private static final Logger log = LoggerFactory.getLogger(TransportDetector.class);
    private ITransport transport;

    @Inject
    private static Injector injector;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws UnsupportedEncodingException {
        // The message is assumed to be a ByteBuf; any other type ends in a ClassCastException.
        ByteBuf buf = (ByteBuf) msg;
        Channel channel = ctx.channel();

        String firstHandler = "";
        if (!hasNewLine(buf)) {
            firstHandler = setupTCPTransport(channel);
        } else {
            String firstLine = getFirstLine(buf);
            // Matching is a substring test on the first line, line ending included, so "GET /
            // HTTP/1.1\r\n" selects HTTP while "GET / HTTP/1.0\r\n" falls through to TCP.
            if (firstLine.contains(HTTP_STRING)) {
                firstHandler = setupHttpTransport(channel);
            } else {
                firstHandler = setupTCPTransport(channel);
            }

        }
        // The buffer is fired from the context of the new transport's first handler, so it reaches
        // the handlers after it; that name must be in the pipeline once the components have
        // changed, or context returns null.
        channel.pipeline().context(firstHandler).fireChannelRead(msg);

    }

    private String setupTCPTransport(Channel channel) {
        String firstHandler = "";
        ITransport transport = injector.getInstance(TCPTransport.class);
        firstHandler = transport.getDefaultHandlers().get(0).getName();
        log.info("Detected Transport is TCP.Changing Transport to TCP.Address {} ", channel.remoteAddress().toString());
        // The detector's own transport, not the newly built one, gives access to the endpoint
        // whose transport and router are swapped.
        this.transport.getEndPoint().changeCoreComponent(transport).
                changeCoreComponent(injector.getInstance(TCPRouter.class));
        return firstHandler;
    }

    private String setupHttpTransport(Channel channel) {
        String firstHandler = "";
        ITransport transport = injector.getInstance(HttpTransport.class);
        firstHandler = transport.getDefaultHandlers().get(0).getName();
        log.info("Detected Transport is HTTP. Changing Transport to HTTP.Address {}", channel.remoteAddress().toString());
        this.transport.getEndPoint().changeCoreComponent(transport)
                .changeCoreComponent(injector.getInstance(HttpRouter.class));
        return firstHandler;
    }

    @Override
    public String getName() {
        return "TRANSPORT_DETECTOR";
    }

    public ITransport getTransport() {
        return transport;
    }

    public void setTransport(ITransport transport) {
        this.transport = transport;
    }

    private static boolean hasNewLine(ByteBuf buf) {
        // forEachByte scans only the readable bytes and returns -1 when no LF byte is among them.
        int lfIndex = buf.forEachByte(ByteBufProcessor.FIND_LF);
        if (lfIndex == -1)
            return false;
        else {
            return true;
        }
    }

    public static String getFirstLine(ByteBuf buf) throws UnsupportedEncodingException {
        final List<Byte> firstLine = new ArrayList<>();
        // Bytes up to and including the first '\n' are collected; if there is no newline, every
        // readable byte is taken.
        buf.forEachByte(new ByteBufProcessor() {
            @Override
            public boolean process(byte value) throws Exception {
                firstLine.add(value);
                if (value == '\n')
                    return false;
                else {
                    return true;
                }
            }
        });
        byte[] byteArray = new byte[firstLine.size()];
        for (int i = 0; i < firstLine.size(); i++)
            byteArray[i] = firstLine.get(i);

        String line = new String(byteArray, DETECT_CHARSET);
        // forEachByte leaves the reader index where it was, and the reset then moves it to the
        // buffer's marked index.
        buf.resetReaderIndex();

        return line;
    }

    public static Injector getInjector() {
        return injector;
    }

    public static void setInjector(Injector injector) {
        TransportDetector.injector = injector;
    }
}
