/*
 * Handles the auth message group for one ScopedSubscriber. Incoming messages are checked, and a
 * GeneralResponse is passed with its endpoint to the subscriber's actOnAuthenticationResponse.
 * sendAuthContent and sendTicket build AuthContent and TicketRenew messages, wrap them with a
 * message class looked up by id in the injected AuthGroup, and send them to an endpoint.
 * setSubscriber must be called before any message is processed. Send failures are logged and not
 * rethrown.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.Inject;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.EndPoint;
import almerix.lib.delivery.module.auth.messages.AuthGroup;
import almerix.lib.delivery.module.auth.messages.beans.AuthContent;
import almerix.lib.delivery.module.auth.messages.beans.GeneralResponse;
import almerix.lib.delivery.module.auth.messages.beans.TicketRenew;
import almerix.lib.streamfinder.SessionToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriberAuthGroupProcessor implements IMessageGroupProcessor {

	private static Logger log = LoggerFactory.getLogger(SubscriberAuthGroupProcessor.class);
	@Inject
	private AuthGroup authGroup;
	private ScopedSubscriber subscriber;

	@Override
	public void process(MessageWrapper mw) {
		// A null wrapper, a null payload or a payload that is not a GeneralResponse is logged and
		// dropped, so the subscriber never sees it.
		if (mw == null) {
			log.error("Fatal.MessageWrapper is null");
			return;
		}
		Object rawMsg = mw.msg();
		if (rawMsg == null) {
			log.error("Raw message is null for MessageClass {} ", mw.getMessageClass());
			return;
		}
		if (!(rawMsg instanceof GeneralResponse)) {
			log.error("SubscriberAuthGroupProcessor is expecting only GeneralResponse.but Received{} {}.EndPoint {}",
					rawMsg.getClass(), rawMsg.toString(), mw.getEndpoint().getIdentifier());
			return;
		}
		GeneralResponse generalResponse = (GeneralResponse) rawMsg;
		subscriber.actOnAuthenticationResponse(mw.getEndpoint(), generalResponse);
	}

	/**
	 * sessionToken must be non-null, because its cookie is read before the try block and any
	 * failure there reaches the caller.
	 */
	protected void sendAuthContent(IEndPoint ep, String clientId, SessionToken sessionToken, String ticket,
			String feedScope) {
		AuthContent authContent = new AuthContent();
		authContent.setClientId(clientId);
		authContent.setTicket(ticket);
		authContent.setSessionData(sessionToken.getCookie());
		authContent.setClientId(clientId);
		authContent.setFeedScope(feedScope);
		MessageWrapper mw = new MessageWrapper(authContent, authGroup.classById((byte) 2));
		try {
			ep.send(mw);
		} catch (Exception e) {
			log.error("Error Sending AuthContent Message to EndPoint{} {}", ep.getIdentifier(), e);
		}
	}

	protected void sendTicket(IEndPoint ep, String clientId, String ticket) {
		TicketRenew renew = new TicketRenew();
		renew.setClientId(clientId);
		renew.setNewTicket(ticket);
		try {
			// A concrete EndPoint is sent the renewal with a listener that logs whether the
			// channel write succeeded. Other IEndPoint types use the plain send with no completion
			// callback.
			if (ep instanceof EndPoint) {
				log.debug("Sending new ticket to {}", ep.getIdentifier());
				((EndPoint) ep).send(new MessageWrapper(renew, authGroup.classById((byte) 3)),
						getChannelFutureListener(ep.getIdentifier()));
			} else {
				log.debug("Sending new ticket to {}", ep.getIdentifier());
				ep.send(new MessageWrapper(renew, authGroup.classById((byte) 3)));
			}
		} catch (Exception e) {
			log.error("Error While Sending Renew Ticket message to EndPoint {} ", ep.getIdentifier(), e);
		}
	}

	/**
	 * The listener only logs the outcome once the write finishes; a failed write is neither
	 * retried nor reported to the subscriber.
	 */
	private ChannelFutureListener getChannelFutureListener(String identifier) {
		return new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				log.debug("Sending of new ticket to {} successful? {}", identifier, future.isSuccess());
			}

		};
	}

	@Override
	public void onRegistered(IEndPoint endpoint) {
		log.info("Subscriber GroupProcessor is registered {}", endpoint.getIdentifier());
	}

	protected void dropState(IEndPoint ep) {
	}

	@Override
	public void onDeregistered(IEndPoint endpoint) {
		log.info("Subsiber GroupProcessor is deregistered {}", endpoint.getIdentifier());
	}

	@Override
	public IMessageGroup messageGroup() {
		return authGroup;
	}

	/**
	 * @return the subscriber
	 */
	public ScopedSubscriber getSubscriber() {
		return subscriber;
	}

	/**
	 * @param subscriber
	 *            the subscriber to set
	 */
	public void setSubscriber(ScopedSubscriber subscriber) {
		this.subscriber = subscriber;
	}
}
