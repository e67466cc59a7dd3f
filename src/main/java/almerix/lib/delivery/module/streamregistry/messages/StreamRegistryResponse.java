/*
 * Data object for a stream registry response holding a message group, a response type, an optional
 * comment and a map from stream name to an int code. Per-stream codes and response types share one
 * int space: SUCCESS and FAIL are 4 and 5, while response types are 0 to 3 and 6.
 */
package almerix.lib.delivery.module.streamregistry.messages;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import almerix.lib.delivery.module.ModuleUtility;

public class StreamRegistryResponse {

    public static final int REGISTRATION_RESPONSE = 0;
    public static final int CONSUMPTION_RESPONSE = 1;
    public static final int DEREGISTRATION_RESPONSE = 2;
    public static final int GENERAL_RESPONSE = 3;
    public static final int STOP_CONSUMPTION = 6;

    /**
     * Per-stream result codes. Their values differ from every response type constant above.
     */
    public static final int SUCCESS = 4;
    public static final int FAIL = 5;

    private String comment;

    public StreamRegistryResponse() {
    }

    public StreamRegistryResponse(Byte messageGroup, Map<String, Integer> streams, int responseType) {
        this.messageGroup = messageGroup;
        this.streams = streams;
        this.responseType = responseType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    private Byte messageGroup;

    public Byte getMessageGroup() {
        return messageGroup;
    }

    public void setMessageGroup(Byte messageGroup) {
        this.messageGroup = messageGroup;
    }


    public int getResponseType() {
        return responseType;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    /**
     * Public as well as exposed through the getter and setter, so other code can also write it
     * directly.
     */
    public int responseType;


    public Map<String, Integer> getStreams() {
        return streams;
    }

    public void setStreams(Map<String, Integer> streams) {
        this.streams = streams;
    }

    private Map<String, Integer> streams;


    /**
     * Replaces any earlier map with a new one giving every stream the same code, so streams {a, b}
     * with SUCCESS yield {a=4, b=4}. When ModuleUtility.isNullOrEmpty reports the set null or
     * empty, the result is an empty map, not null.
     */
    public void setStreams(Set<String> streams, int successCode) {
        HashMap<String, Integer> responseMap = new HashMap<>();
        if (!ModuleUtility.isNullOrEmpty(streams)) {
            for (String stream : streams) {
                responseMap.put(stream, successCode);
            }
        }
        this.streams = responseMap;
    }
}
