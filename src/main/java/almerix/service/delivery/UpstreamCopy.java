/*
 * Copies each raw, unparsed message of one group to whichever endpoint currently carries a given
 * upstream stream. A subscriber listener, attached in the constructor and detached on
 * deregistration, moves the target to a new endpoint on a matching consumption start and clears it
 * on a matching error. Each message's bytes are duplicated into a buffer from the target's
 * allocator and sent.
 */
package almerix.service.delivery;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.Optional;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.EndPoint;
import almerix.lib.delivery.module.subscriber.ISubscriber;
import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpstreamCopy implements IPreParsingHook {

    public UpstreamCopy(ISubscriber subscriber, IMessageGroup group, String stream, IEndPoint firstSocket) {

        this.subscriber = subscriber;
        this.group = group;
        this.stream = stream;
        this.upstreamSocket = firstSocket;
        // Keeps upstreamSocket following consumption start and error events until onDeregistered.
        subscriber.attachListener(listener);

    }

    /**
     * Only events listing this exact group id and stream change the target. For example, with
     * group 3 and stream "a", a start event listing (3, "a") switches to that event's endpoint,
     * while one listing only (3, "b") is ignored.
     */
    void handleUpstreamSocket(EPEvent event) {

        if (event instanceof ConsumptionStartEvent) {

            ConsumptionStartEvent startEvent = (ConsumptionStartEvent) event;

            Optional<StreamId> source = startEvent.getStreams().stream().filter(
                src -> src.group.byteValue() == group.id() && src.stream.equals(stream)).findFirst();

            if (source.isPresent()) { // source has restarted

                upstreamSocket = startEvent.getEndpoint();

            }
        } else if (event instanceof ConsumptionErrorEvent) {

            ConsumptionErrorEvent stopEvent = (ConsumptionErrorEvent) event;

            Optional<StreamId> source = stopEvent.getStreams().stream().filter(
                src -> src.group.byteValue() == group.id() && src.stream.equals(stream)).findFirst();

            if (source.isPresent()) { // source has stopped

                // With the target null, processUnParsedMessage skips copying until a later start
                // event supplies an endpoint.
                upstreamSocket = null;

            }
        }
    }

    @Override
    public void onRegistered(IEndPoint endpoint) {
    }

    @Override
    public void onDeregistered(IEndPoint endpoint) {
        subscriber.detachListener(listener);
    }

    @Override
    public IMessageGroup messageGroup() {
        return group;
    }

    @Override
    public boolean processUnParsedMessage(MessageWrapper mw) {

        // The target is read once, so the null check and the send use the same endpoint. The cast
        // exposes the channel's allocator.
        EndPoint upstreamSock = (EndPoint) getUpstreamSocket();

        if (upstreamSock == null) {
            return false;
        }

        ByteBuf buf = (ByteBuf) mw.msg();
        final byte[] rawData = new byte[buf.readableBytes()];
        // Reading advances the original buffer's reader index, so the copy consumes its readable
        // bytes.
        buf.readBytes(rawData);

        final ByteBuf bufNew = upstreamSock.getChannel().alloc().buffer();
        bufNew.writeBytes(rawData);

        MessageWrapper mwNew = new MessageWrapper(bufNew, mw.getMessageClass());
        mwNew.setMetaInformation(mw.getMetaInformation());
        mwNew.encodeMessage(false);

        // A failed send is logged with its stack trace and not rethrown, and false is returned
        // either way.
        try {
            upstreamSock.send(mwNew);
        } catch (Exception e) {
            log.error("Unable to send message to " + upstreamSock + ". "
                + e.getMessage() + " | " + Arrays.asList(e.getStackTrace()));
        }

        return false;
    }

    IEndPoint getUpstreamSocket() {
        return upstreamSocket;
    }

    final static Logger log = LoggerFactory.getLogger(UpstreamCopy.class);

    final ISubscriber subscriber;
    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it.
     */
    final IEndPointListener listener = this::handleUpstreamSocket;
    final IMessageGroup group;
    final String stream;
    IEndPoint upstreamSocket;
}
