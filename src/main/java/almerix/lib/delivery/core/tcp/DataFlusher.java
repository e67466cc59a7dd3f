/*
 * A shared singleton outbound handler named DATA_FLUSHER that keeps one SmartFlusher per channel,
 * stored in a channel attribute.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Singleton;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import almerix.lib.delivery.api.NamedHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
@Singleton
public class DataFlusher extends ChannelOutboundHandlerAdapter implements NamedHandler {

    private static Logger log = LoggerFactory.getLogger(DataFlusher.class);

    @Override
    public String getName() {
        return "DATA_FLUSHER";
    }

    private static final AttributeKey<SmartFlusher> SMART_FLUSHER
            = AttributeKey.valueOf("SMART_FLUSHER");

    /**
     * Returns the existing flusher if present; otherwise it creates one and stores it with
     * setIfAbsent. If another thread stored one first, that instance is returned and the new one
     * is discarded, so a channel ends up with a single flusher.
     */
    private static SmartFlusher getSmartFlusher(Channel ch) {
        Attribute<SmartFlusher> attr = ch.attr(SMART_FLUSHER);

        SmartFlusher smartFlusher = attr.get();
        if (smartFlusher != null) {
            return smartFlusher;
        }

        SmartFlusher value = new SmartFlusher(ch);
        SmartFlusher old = attr.setIfAbsent(value);

        if (old != null) {
            return old;
        }
        return value;
    }
}
