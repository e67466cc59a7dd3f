/*
 * Supplies the TCP transport handlers: a flusher, a length-prefix encoder and decoder, an
 * idle-state notifier and listener, and the transport exception notifier. The encoder, decoder and
 * flusher are set by injection. Keep-alive is driven either by endpoint state or by channel
 * attributes, and both paths build a new idle notifier with the configured interval.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Inject;

import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.keepalive.IdleStateNotifier;
import almerix.lib.delivery.core.keepalive.KeepAliveConstants;

public class TCPTransport extends AbstractTransport {

    protected LengthEncoder lengthEncoder;
    protected LengthDecoder lengthDecoder;


    @Override
    public List<NamedHandler> getDefaultHandlers() {

        // The idle handlers added here are whatever the fields hold at call time; attach or
        // checkAndAddKeepAlive may already have replaced the notifier.
        List<NamedHandler> returnList = new ArrayList<NamedHandler>();

        returnList.add(dataFlusher);
        returnList.add(lengthEncoder);
        returnList.add(lengthDecoder);

        returnList.add(idleStateNotifier);
        returnList.add(idleStateListener);

        returnList.add(transportExceptionNotifier);

        return returnList;
    }

    protected void checkAndAddKeepAlive(List<NamedHandler> returnList) {
        // Keep-alive handlers are added only when the endpoint flag is true; a null or false flag
        // leaves the list unchanged.
        Boolean isEnabled = getEndPoint().getState(KeepAliveConstants.ATTR_KEEP_ALIVE);
        if (isEnabled != null && isEnabled) {
            Integer keepAliveInterval = getEndPoint().getState(KeepAliveConstants.ATTR_KEEP_ALIVE_INTERVAL);
            // A missing interval falls back to 5000 milliseconds, the same default attach uses.
            if (keepAliveInterval == null)
                keepAliveInterval = 5000;

            // The new notifier overwrites the stored field, so later calls to getDefaultHandlers
            // return this instance.
            idleStateNotifier = new IdleStateNotifier(0, 0, keepAliveInterval, TimeUnit.MILLISECONDS);
            returnList.add(idleStateNotifier);
            returnList.add(idleStateListener);
        }
    }

    @Inject
    public void setLengthEncoder(LengthEncoder lengthEncoder) {
        this.lengthEncoder = lengthEncoder;
    }

    @Inject
    public void setLengthDecoder(LengthDecoder lengthDecoder) {
        this.lengthDecoder = lengthDecoder;
    }

    @Override
    @Inject
    public void setDataFlusher(DataFlusher dataFlusher) {
        this.dataFlusher = dataFlusher;
    }


    @Override
    public void attach(ChannelPipeline pipeline) {
        super.attach(pipeline);

        //if the channel already has keep alive enabled, set it up again with its interval
        Boolean isEnabled = pipeline.channel().attr(KeepAliveConstants.ATTR_KEEP_ALIVE).get();
        if (isEnabled != null && isEnabled) {
            Integer keepAliveInterval = pipeline.channel().attr(KeepAliveConstants.ATTR_KEEP_ALIVE_INTERVAL).get();
            if (keepAliveInterval == null)
                keepAliveInterval = 5000;

            idleStateNotifier = new IdleStateNotifier(0, 0, keepAliveInterval, TimeUnit.MILLISECONDS);
            // Netty's replace needs a handler already registered under this name and throws if
            // none exists; the new notifier keeps the same name.
            pipeline.replace(idleStateNotifier.getName(), idleStateNotifier.getName(), idleStateNotifier);
        }
    }

}
