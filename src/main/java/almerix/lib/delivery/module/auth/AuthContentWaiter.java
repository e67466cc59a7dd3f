package almerix.lib.delivery.module.auth;

import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.module.auth.messages.beans.AuthContent;

/**
 * Used AuthGroupProcessor to facilitate communication between AuthService, Access and other which need to wait for auth content.
 *
 * There should be only one AuthContentWaiter hold on the auth object
 *
 *
 */
class AuthContentWaiter extends CompletableFuture<Boolean> implements Runnable {

	private ScheduledExecutorService ses;
	//if "timeout" exceeded, fail the auth
	private long timeout;

	//the content object from authentication.
	private AuthContent content;

	//the endpoint in Authenticaiton
	private IEndPoint endPoint;


	@Inject
	public AuthContentWaiter(@Assisted IEndPoint endpoint,
			AuthServiceConfig config,
			@Named("CommonSES") ScheduledExecutorService ses) {
		this.ses = ses;
		this.timeout = config.getAuthMsgTimeout();
		this.endPoint = endpoint;
	}

	/**
	 * This is the timeout task. It completes with false only if content has not arrived. It is
	 * synchronized with receive, so exactly one of the two completes the future.
	 */
	@Override
	public synchronized void run() {
		if (!this.isDone()) {
			this.complete(false);
		}

	}

	/**
	 * Content is stored before completing with true, so dependents can read it. Calls made after
	 * completion are ignored.
	 */
	public synchronized void receive(AuthContent content) {
		if(!isDone()){
			this.content = content;
			this.complete(true);
		}
	}

	public AuthContent getContent() {
		return content;
	}

	public IEndPoint getEndPoint() {
		return endPoint;
	}

	public long getTimeout() {
		return timeout;
	}

	public void waitAuth() {

		// The timeout is in milliseconds and comes from AuthServiceConfig.
		ses.schedule(this, timeout, TimeUnit.MILLISECONDS);
	}
	
	interface Factory {
		AuthContentWaiter create(IEndPoint endpoint);
	}

}
