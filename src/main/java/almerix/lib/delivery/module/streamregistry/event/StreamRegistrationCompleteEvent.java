/*
 * Event for a finished stream registration on an endpoint and message group. It carries a comment
 * that stays null until setComment is called.
 */
package almerix.lib.delivery.module.streamregistry.event;

import almerix.lib.delivery.api.IEndPoint;

public class StreamRegistrationCompleteEvent extends StreamRegistryEvent {
    private String comment;

    public StreamRegistrationCompleteEvent(IEndPoint ep, byte messageGroup) {
        super(ep, messageGroup);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
