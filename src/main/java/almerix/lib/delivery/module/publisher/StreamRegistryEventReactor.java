/*
 * Binds outbound processors to endpoints when a stream registration arrives, and forwards registry
 * events to the Publisher. For a registration, the message group carried by the event selects a
 * processing engine through getProcessingEngine. That engine's out processor is registered on the
 * endpoint before the event is dispatched. All other registry events are dispatched directly.
 */
package almerix.lib.delivery.module.publisher;

import com.google.common.eventbus.Subscribe;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.module.streamregistry.event.StreamRegistrationEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamRegistryEvent;
import almerix.service.delivery.IProcessingEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reacts to stream registry events posted on the Publisher's EventBus
 */
public class StreamRegistryEventReactor implements IEventReactor {
    private static Logger log = LoggerFactory.getLogger(StreamRegistryEventReactor.class);

    private IPublisher publisher;

    public StreamRegistryEventReactor(IPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public IPublisher getPublisher() {
        return publisher;
    }

    @Subscribe
    public void eventLogic(StreamRegistryEvent event) {
        IEndPoint ep = event.getEndpoint();
        if (event instanceof StreamRegistrationEvent) {
            StreamRegistrationEvent sre = (StreamRegistrationEvent) event;
            IProcessingEngine processingEngine = publisher.getProcessingEngine(sre.getMessageGroup());

            // Both guards return before dispatchEvent, so listeners never hear of a registration
            // that found no engine or no out processor; for example, a registration for group 5
            // with no engine for 5 only logs a warning.
            if (processingEngine == null) {
                log.warn("There is No Processing Engine in Producer for Group {}", sre.getMessageGroup());
                return;
            } else if (processingEngine.getOutProcessor() == null) {
                log.warn("There is No OutProcessor in Processing Engine for Group {}",
                        sre.getMessageGroup());
                return;
            }

            log.trace("Attaching RelayProcessor of Group {} to endpoint {}",
                    sre.getMessageGroup(), ep.getIdentifier());
            IMessageGroupProcessor gp = processingEngine.getOutProcessor();

            // Done before dispatchEvent, so the processor is already on the endpoint when attached
            // listeners receive the event.
            ep.registerGroupProcessor(gp.messageGroup(), gp);

            // Pass to anyone who listens to the registration event
            publisher.dispatchEvent(event);

        } else {
            publisher.dispatchEvent(event);
        }

    }
}
