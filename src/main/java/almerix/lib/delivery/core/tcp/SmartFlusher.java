package almerix.lib.delivery.core.tcp;

import io.netty.channel.Channel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a class introduced to smartly flush the data to clients. If there are  any clients
 * writing to a channel will flag this so that it knows next flush will have pending data to write
 */
class SmartFlusher {

    private static Logger log = LoggerFactory.getLogger(DataFlusher.class);

    final AtomicBoolean needFlush = new AtomicBoolean(false);

    private final Channel channel;

    public SmartFlusher(Channel ch) {
        channel = ch;
    }

    //Flushes when required and reset to normal state once flushed
    void flush() {
            // Clearing the flag before each flush means a write flagged during the flush causes
            // another round instead of being lost.
            while (needFlush.getAndSet(false)) 
                channel.flush();
    }
}
