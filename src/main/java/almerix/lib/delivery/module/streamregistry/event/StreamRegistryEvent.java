/*
 * Common base for stream registry events. It holds the message group byte given with the endpoint
 * and an optional map from stream name to negotiation status, which callers fill through
 * setStreams and query by status.
 */
package almerix.lib.delivery.module.streamregistry.event;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.events.EPEvent;

public abstract class StreamRegistryEvent extends EPEvent {


    public byte getMessageGroup() {
        return messageGroup;
    }

    public void setMessageGroup(byte messageGroup) {
        this.messageGroup = messageGroup;
    }

    private byte messageGroup;

    public enum StreamNegotiationStatus {
        PENDING, SUCCESS, FAIL
    }

    public StreamRegistryEvent(IEndPoint ep, byte messageGroup) {
        super(ep);
        this.messageGroup = messageGroup;
    }

    public Map<String, StreamNegotiationStatus> getStreams() {
        return streams;
    }

    public void setStreams(Map<String, StreamNegotiationStatus> streams) {
        this.streams = streams;
    }

    private Map<String, StreamNegotiationStatus> streams;

    /**
     * Builds a new set on each call by scanning every entry, in no fixed order. For {a=SUCCESS,
     * b=FAIL, c=SUCCESS} and SUCCESS it returns {a, c}; == suffices because the statuses are enum
     * constants.
     */
    public Set<String> getStreamsWithStatus(StreamNegotiationStatus streamStatus) {
        Set<String> returnSet = new HashSet<>();
        // With no map set, the result is an empty set, not null.
        if (streams == null) return returnSet;
        for (String stream : streams.keySet()) {
            if (streams.get(stream) == streamStatus) {
                returnSet.add(stream);
            }
        }

        return returnSet;
    }

}
