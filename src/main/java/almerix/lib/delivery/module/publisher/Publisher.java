/*
 * Acts as the hub of the delivery module: it wires the server, stream registry, auth service and
 * processing engines together and routes endpoint events between them. Events reaching onEvent are
 * posted to the injected EventBus. The three reactors built in the constructor pick them up there
 * and call back into dispatchEvent, which decides by event type which components receive each one.
 * setProcessingEngines must be called before startPublishing, which attaches listeners in both
 * directions and then starts the server.
 */
package almerix.lib.delivery.module.publisher;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Set;

import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.IServer;
import almerix.lib.delivery.api.events.EPDisconnectedEvent;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.module.auth.IAuthService;
import almerix.lib.delivery.module.auth.event.AuthEvent;
import almerix.lib.delivery.module.streamregistry.IStreamRegistry;
import almerix.lib.delivery.module.streamregistry.event.StreamRegistryEvent;
import almerix.service.delivery.IProcessingEngine;

public class Publisher implements IPublisher {
    @Inject
    private IAuthService authenticationService;
    @Inject
    private IStreamRegistry streamRegistry;
    @Inject
    private IServer server;
    @Inject
    private PublisherConfig publisherConfig;
    private EventBus eventBus;
    private Set<IProcessingEngine> processingEngines;
    private PublisherEventReactor publisherEventReactor;
    private StreamRegistryEventReactor streamRegistryEventReactor;
    private AuthentcationEventReactor authenticationEventReactor;
    /**
     * Components that receive every StreamRegistryEvent from dispatchEvent; being a HashSet,
     * attaching the same listener twice keeps one entry.
     */
    Set<IEndPointListener> eventListeners;

    @Inject
    public Publisher(EventBus eventBus) {
        this.eventBus = eventBus;
        // Each reactor is given this Publisher so its subscribers can call back into it, for
        // example through dispatchEvent.
        this.publisherEventReactor = new PublisherEventReactor(this);
        eventBus.register(this.publisherEventReactor);
        this.streamRegistryEventReactor = new StreamRegistryEventReactor(this);
        eventBus.register(this.streamRegistryEventReactor);
        this.authenticationEventReactor = new AuthentcationEventReactor(this);
        eventBus.register(this.authenticationEventReactor);

        eventListeners = new HashSet<>();
    }

    @Override
    public void startPublishing() {
        server.attachListener(this);

        streamRegistry.attachListener(this);
        this.attachListener(streamRegistry);

        authenticationService.attachListener(this);
        this.attachListener(authenticationService);

        // Reads processingEngines, so setProcessingEngines must have run first; each engine is
        // both a listener of the Publisher and listened to by it.
        for (IProcessingEngine p : processingEngines) {
            p.attachListener(this);
            this.attachListener(p);
        }

        // A null result is treated as a failed start, and the engines are then not marked
        // connected.
        IServer startResult = server.start();
        if (startResult != null)
            for (IProcessingEngine p : processingEngines)
                p.setConnected(true);
    }


    @Override
    public void attachListener(IEndPointListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public void detachListener(IEndPointListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public void onEvent(EPEvent event) {
        eventBus.post(event);
    }

    /**
     * Dispatch Event with Business Logic
     *
     * @param epEvent
     */
    @Override
    public void dispatchEvent(EPEvent epEvent) {
        // Registry events fan out to all attached listeners, auth events go only to the stream
        // registry, and disconnects with a bound username go to engines, registry and auth service
        // in that order; any other event is dropped.
        if (epEvent instanceof StreamRegistryEvent) {
            for (IEndPointListener listener : eventListeners) {
                listener.onEvent(epEvent);
            }
        } else if (epEvent instanceof AuthEvent) {
            streamRegistry.onEvent(epEvent);
        } else if (epEvent instanceof EPDisconnectedEvent && streamRegistry.getUserName(epEvent.getEndpoint()) != null) {
            /**
             * Pass in epEvent only if the endpoint already has a
             * Username bound to it; otherwise there is nothing
             * registered for this endpoint to clean up
             */
            for (IProcessingEngine p : processingEngines) {
                p.onEvent(epEvent);
            }

            streamRegistry.onEvent(epEvent);

            authenticationService.onEvent(epEvent);
        }

    }

    @Override
    public IStreamRegistry getStreamRegistry() {
        return streamRegistry;
    }

    @Override
    public IAuthService getAuthenticationService() {
        return authenticationService;
    }

    @Override
    public IProcessingEngine getProcessingEngine(byte messageGroup) {
        // Linear search that returns the first engine whose message group id equals the byte, or
        // null; with engines for groups 1 and 2, a lookup of 3 returns null.
        IProcessingEngine returnEngine = null;
        for (IProcessingEngine processingEngine : processingEngines) {
            if (processingEngine.getMessageGroup().id() == messageGroup) {
                returnEngine = processingEngine;
                break;
            }
        }
        return returnEngine;
    }

    public Set<IProcessingEngine> getProcessingEngines() {
        return processingEngines;
    }

    @Override
    public void stopPublishing() {
        server.stop();
    }

    @Override
    public void setProcessingEngines(Set<IProcessingEngine> processingEngines) {
        this.processingEngines = processingEngines;
    }

    public PublisherConfig getPublisherConfig() {
        return publisherConfig;
    }

    public void setPublisherConfig(PublisherConfig publisherConfig) {
        this.publisherConfig = publisherConfig;
    }


}
