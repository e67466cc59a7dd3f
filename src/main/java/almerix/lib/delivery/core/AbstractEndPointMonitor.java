package almerix.lib.delivery.core;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.SocketChannel;

import java.net.InetSocketAddress;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPConnectedEvent;
import almerix.lib.delivery.api.events.EPDisconnectedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper over netty channel inbound handler which chains
 * appropriate {@link ChannelInboundHandlerAdapter#channelActive(ChannelHandlerContext)} and
 * {@link ChannelInboundHandlerAdapter#channelInactive(ChannelHandlerContext)} events
 * to appropriate event notifications on endpoint {@link EPConnectedEvent }
 *  and {@link  EPDisconnectedEvent}.
 */
public abstract class AbstractEndPointMonitor
        extends ChannelInboundHandlerAdapter implements IEndPointCreator {

    /**
     * Shared by every monitor instance; only static state here.
     */
    private static Logger log = LoggerFactory.getLogger(AbstractEndPointMonitor.class);


    /**
     * Must be set through setListener before the channel becomes active, since both channel
     * callbacks call it without a null check.
     */
    protected IEndPointListener listener;
    private IEndPoint endPoint;


    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Assumes a socket-based channel whose remote address is an InetSocketAddress; any other
        // address type fails this cast.
        InetSocketAddress socketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        log.info("EndPoint connected {}:{}", socketAddress.getHostString(), socketAddress.getPort());
        SocketChannel s = (SocketChannel) ctx.channel();

        // A new endpoint is created on each activation and kept so channelInactive reports the
        // same instance in its disconnect event.
        endPoint = create(s);
        EPConnectedEvent epConnectedEvent = new EPConnectedEvent(endPoint);
        listener.onEvent(epConnectedEvent);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        InetSocketAddress socketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        log.info("EndPoint disconnected {}:{}", socketAddress.getHostString(), socketAddress.getPort());
        // If channelActive never ran for this handler, the endpoint passed here is null.
        EPDisconnectedEvent epDisconnectedEvent = new EPDisconnectedEvent(endPoint);
        listener.onEvent(epDisconnectedEvent);
    }

    /**
     * This listener is normally a listener interested in
     * only for that particular endpoint.
     * And set by higher layer
     * @param listener
     */
    public void setListener(IEndPointListener listener) {
        this.listener = listener;
    }

    /**
     * Get endpoint may be null until
     * {@link #channelActive(ChannelHandlerContext)} has created it through
     * {@link IEndPointCreator#create(SocketChannel)}.
     * @return
     */
    public IEndPoint getEndPoint() {
        return endPoint;
    }
}
