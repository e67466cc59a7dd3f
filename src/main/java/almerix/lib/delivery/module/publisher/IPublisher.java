/*
 * Publisher contract: both an endpoint event source and an endpoint listener. It starts and stops
 * publishing, redispatches events, and exposes its stream registry and auth service. Processing
 * engines are supplied as a set and then looked up by byte id.
 */
package almerix.lib.delivery.module.publisher;

import java.util.Set;

import almerix.lib.delivery.api.IEndPointEventSource;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.module.auth.IAuthService;
import almerix.lib.delivery.module.streamregistry.IStreamRegistry;
import almerix.service.delivery.IProcessingEngine;

public interface IPublisher extends IEndPointEventSource, IEndPointListener
{
    void startPublishing();

    void stopPublishing();

    void dispatchEvent(EPEvent event);
    
    IStreamRegistry getStreamRegistry();
    
    IAuthService getAuthenticationService();
    
    IProcessingEngine getProcessingEngine(byte id);
    
    void setProcessingEngines(Set<IProcessingEngine> engines);
}
