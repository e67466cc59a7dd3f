/*
 * Guava event-bus subscriber that reacts to authentication events for one endpoint. On success, it
 * registers the stream registry's group processor on the endpoint under its message group, then
 * forwards the event through the publisher to other listeners. On failure, an invalid session or
 * an expired ticket, it closes the endpoint.
 */
package almerix.lib.delivery.module.publisher;

import com.google.common.eventbus.Subscribe;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.module.auth.event.AuthEvent;
import almerix.lib.delivery.module.auth.event.AuthFailed;
import almerix.lib.delivery.module.auth.event.AuthSuccessful;
import almerix.lib.delivery.module.auth.event.SessionInvalid;
import almerix.lib.delivery.module.auth.event.TicketExpired;
import almerix.lib.delivery.module.streamregistry.IStreamRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthentcationEventReactor implements IEventReactor
{
    private static Logger log = LoggerFactory.getLogger(AuthentcationEventReactor.class);
    private IPublisher publisher;

    public AuthentcationEventReactor(IPublisher publisher)
    {
        this.publisher = publisher;
    }

    @Override
    public IPublisher getPublisher()
    {
        return publisher;
    }


    @Subscribe
    public void eventLogic(AuthEvent event)
    {
        IEndPoint ep = event.getEndpoint();
        if(event instanceof AuthSuccessful)
        {
            AuthSuccessful as = (AuthSuccessful) event;

            log.info("Received AuthSuccessful event for user {} scope {} endpoint {}." +
                    "Attaching StreamRegistry",
                    as.getUsername(),
                    as.getScope(),
                    ep.getIdentifier());

            IStreamRegistry streamRegistry = publisher.getStreamRegistry();
            IMessageGroupProcessor gp = streamRegistry.getProcessor();
            // Registration happens before the redispatch, so listeners of the forwarded event see
            // an endpoint that already has the processor.
            ep.registerGroupProcessor(gp.messageGroup(), gp);

            // now dispatch event for other listeners
            publisher.dispatchEvent(event);
        }

        // A plain AuthEvent, or any subclass other than these and AuthSuccessful, is neither
        // logged nor acted on, and the endpoint stays open.
        if(event instanceof AuthFailed || event instanceof SessionInvalid || event instanceof TicketExpired)
        {
            log.info("Received AuthenticationFailed Event {} for EndPoint {}. Disconnecting",
                    event.getClass(),
                    ep.getIdentifier());
            ep.close();
        }
    }
}
