/*
 * On a connect it registers the auth service's message group processor on the new endpoint; on a
 * disconnect it hands the event to the Publisher's dispatchEvent. Because the subscriber takes
 * EPEvent, the bus delivers every endpoint event here, stream registry events included, and any
 * type other than connect or disconnect passes both checks without effect.
 */
package almerix.lib.delivery.module.publisher;

import com.google.common.eventbus.Subscribe;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.events.EPConnectedEvent;
import almerix.lib.delivery.api.events.EPDisconnectedEvent;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.module.auth.IAuthService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Reacts to endpoint connect/disconnect events posted on the
 *  Publisher's EventBus
 */
public class PublisherEventReactor implements IEventReactor {
    private static Logger log = LoggerFactory.getLogger(PublisherEventReactor.class);
    private IPublisher publisher;

    public PublisherEventReactor(IPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public IPublisher getPublisher() {
        return publisher;
    }

    @Subscribe
    public void eventLogic(EPEvent event) {
        IEndPoint ep = event.getEndpoint();
        if (event instanceof EPConnectedEvent) {
            log.trace("New EndPoint {} connected. Attaching AuthService", ep.getIdentifier());

            // Newly connected endpoints first get the auth service's processor
            IAuthService authenticationService = publisher.getAuthenticationService();
            IMessageGroupProcessor gp = authenticationService.getProcessor();
            // Registered under the processor's own message group value, taken from the processor
            // rather than fixed here.
            ep.registerGroupProcessor(gp.messageGroup(), gp);
        }

        if (event instanceof EPDisconnectedEvent) {
           // dispatchEvent then forwards the disconnect only if the stream registry has a username
           // for this endpoint.
           publisher.dispatchEvent(event);
        }
    }
}
