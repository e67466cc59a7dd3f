/*
 * Bean-style data object for a stream registry request, serialized through the Jackson mapper in
 * the message group. It holds a message group, a set of stream names and an int request type drawn
 * from the constants below. Jackson builds instances through the no-argument constructor and
 * setters.
 */
package almerix.lib.delivery.module.streamregistry.messages;

import java.util.Set;

public class StreamRegistryRequest {

    public final static int REGISTRATION_REQUEST = 0;
    public final static int CONSUMPTION_REQUEST = 1;
    public final static int DEREGISTRATION_REQUEST = 2;

    public StreamRegistryRequest() {
    }


    public StreamRegistryRequest(Byte messageGroup, Set<String> streams, int streamAction) {
        this.messageGroup = messageGroup;
        this.streams = streams;
        this.requestType = streamAction;
    }

    private Byte messageGroup;

    public Byte getMessageGroup() {
        return messageGroup;
    }

    public void setMessageGroup(Byte messageGroup) {
        this.messageGroup = messageGroup;
    }


    public Set<String> getStreams() {
        return streams;
    }

    public void setStreams(Set<String> streams) {
        this.streams = streams;
    }

    private Set<String> streams;

    public int getRequestType() {
        return requestType;
    }

    /**
     * No range check: any int is stored, not only the three constants above.
     */
    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    private int requestType;

}
