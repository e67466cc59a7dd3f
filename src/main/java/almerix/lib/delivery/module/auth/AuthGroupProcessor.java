/*
 * Runs one authentication wait per endpoint. Registering an endpoint attaches the auth service as
 * a listener, stores a waiter under the endpoint's id and starts its timeout. The waiter completes
 * true when auth content arrives or false when time runs out, leading to authenticate or
 * authFailed, and either path drops the map entry. process hands each message to the shared
 * scheduled executor, which routes auth content to the endpoint's waiter and ticket-renewal
 * requests to the service. setAuthService must be called before any endpoint registers, since the
 * service is not injected.
 */
package almerix.lib.delivery.module.auth;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.delivery.module.auth.messages.AuthGroup;
import almerix.lib.delivery.module.auth.messages.beans.AuthContent;
import almerix.lib.delivery.module.auth.messages.beans.TicketRenew;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AuthGroupProcessor implements IMessageGroupProcessor {

	private static final Logger log = LoggerFactory.getLogger(AuthGroupProcessor.class);

	private AuthService service;
	
	private AuthGroup messageGroup;
	
	private AuthContentWaiter.Factory authWaiterFactory;
	
	private ScheduledExecutorService ses;

	/**
	 * Keyed by ServerEndPoint id and touched from registration, executor tasks and completion
	 * callbacks, so it is a concurrent map.
	 */
	private Map<Long, AuthContentWaiter> waiters;
	
	@Inject
	public AuthGroupProcessor(
			AuthContentWaiter.Factory authWaiterFactory,
			@Named("CommonSES") ScheduledExecutorService ses) {
		this.authWaiterFactory = authWaiterFactory;
		this.waiters = new ConcurrentHashMap<>();
		this.ses = ses;
	}

	@Override
	public void onRegistered(IEndPoint endpoint) {
		log.info("AuthServiceProcessor is registered to End Point {}",((ServerEndPoint)endpoint).getId());
		AuthContentWaiter waiter = authWaiterFactory.create(endpoint);

		endpoint.attachListener(service);
		
		// The entry is stored before the timeout starts. Registering the same id again replaces
		// the earlier waiter in the map.
		waiters.put(((ServerEndPoint)endpoint).getId(), waiter);

		// thenAcceptAsync without an executor runs the callback on the common fork-join pool.
		// exceptionally logs any failure, such as the RuntimeException from onAuthContentReceived,
		// instead of passing it on.
		waiter.thenAcceptAsync(contentReceived ->  {
			if(contentReceived)
				onAuthContentReceived(waiter);
			else
				onWaiterTimeout(waiter);
		}).exceptionally((err)->{
			log.error("Auth error "+err.getMessage(), err);
			return null;
		});

		waiter.waitAuth();

	}

	private void onWaiterTimeout(AuthContentWaiter waiter) {
		removeWaiter(waiter);
		service.authFailed(waiter.getEndPoint());
	}

	private void removeWaiter(AuthContentWaiter waiter) {
		ServerEndPoint ep = (ServerEndPoint) waiter.getEndPoint();
		waiters.remove(ep.getId());
	}

	private void onAuthContentReceived(AuthContentWaiter waiter) {
		removeWaiter(waiter);
		try {
			service.authenticate(waiter.getEndPoint(), waiter.getContent());
		}catch (Exception exp){
			throw new RuntimeException(exp);
		}
		//do nothing, the authentication is completed by the above actions
	}

	@Override
	public void onDeregistered(IEndPoint endpoint) {

	}

	@Override
	public IMessageGroup messageGroup() {
		return messageGroup;
	}

	@Override
	public void process(MessageWrapper mw) {
		ses.submit(()->{
			// Compared by identity, so only AuthContent itself matches, not a subclass.
			if(mw.getMessageClass().instanceClass() == AuthContent.class){

				Optional<AuthContent> msg = Optional.empty();
				// Content may arrive wrapped in an Optional or bare; any other type stays empty
				// and is dropped.
				if(mw.msg() instanceof Optional){
					msg = (Optional<AuthContent>)mw.msg();
				}else if(mw.msg() instanceof AuthContent){
					msg = Optional.of((AuthContent)mw.msg());
				}

				if(msg.isPresent()){
					if(service.isAuthenticated(mw.getEndpoint())){
						//client might send AC - Auth Content after auth data is getting expired,
						//we will simply ignore any Auth content received after authentication,
						// timeout expiration.
						return;
					}
					ServerEndPoint ep = (ServerEndPoint) mw.getEndpoint();
					AuthContentWaiter waiter = waiters.get(ep.getId());
					// No waiter means the wait already ended by timeout or by earlier content, so
					// this content is ignored; a waiter that is already done also ignores it.
					if(waiter != null){
						waiter.receive(msg.get());
					}
				}

			}
			else if( (mw.msg() instanceof TicketRenew)){
				log.debug("Received ticket renew request from {}",mw.getEndpoint().getIdentifier());
				TicketRenew msg = (TicketRenew)mw.msg();
				service.renewTicket((ServerEndPoint) mw.getEndpoint(),msg.getClientId(),msg.getNewTicket());
			}
		});
	}

	public void setAuthService(AuthService service) {
		this.service = service;
		
	}

	@Inject
	public void setMessageGroup(AuthGroup messageGroup) {
		this.messageGroup = messageGroup;		
	}
	
}
