/*
 * Deregistration request event for an endpoint and message group. It adds no fields, so only its
 * type sets it apart from the other registry events.
 */
package almerix.lib.delivery.module.streamregistry.event;

import almerix.lib.delivery.api.IEndPoint;

public class StreamDeRegistrationEvent extends StreamRegistryEvent {


    public StreamDeRegistrationEvent(IEndPoint ep, byte messageGroup) {
        super(ep, messageGroup);
    }
}
