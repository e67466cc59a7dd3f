/*
 * Marks the stop of stream publishing for an endpoint and message group. The type alone carries
 * the meaning, since it adds no data.
 */
package almerix.lib.delivery.module.streamregistry.event;

import almerix.lib.delivery.api.IEndPoint;

public class StopStreamPublishingEvent extends StreamRegistryEvent {

    public StopStreamPublishingEvent(IEndPoint ep, byte messageGroup) {
        super(ep, messageGroup);
    }

}
