package almerix.lib.delivery.module.subscriber;

import com.google.inject.Inject;

import java.util.concurrent.CompletionStage;

import almerix.lib.streamfinder.SessionFactory;
import almerix.lib.streamfinder.SessionTicket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable that obtains a session ticket and hands it to the authentication supervisor once one is
 * obtained.
 */
public class SessionTicketRenewalTask implements Runnable {
	private static Logger log = LoggerFactory.getLogger(SessionTicketRenewalTask.class);

	private String clientId;
	private AuthenticationSupervisor authSupervisor;
	@Inject
	private SessionFactory sessionFactory;

	private String username;
	private String password;
	private String url;
	private long ticketTryInterval = 1000;

	@Override
	public void run() {
		SessionTicket sessionTicket = null;
		// Retries until the future yields a non-null ticket or the thread is interrupted. A failure
		// waits ticketTryInterval ms (default 1000) before the next try. A null result without an
		// exception retries at once.
		while (sessionTicket == null) {
			try {
				CompletionStage<SessionTicket> ticketFuture = sessionFactory.makeAuthContent(username, password, url,
						clientId);
				sessionTicket = ticketFuture.toCompletableFuture().get();
			} catch (Exception ex) {
				log.error("Error while generating new ticket", ex);
				if (ex instanceof InterruptedException)
					Thread.currentThread().interrupt();
				try {
					Thread.sleep(ticketTryInterval);
				} catch (InterruptedException e) {
					// Cancelled or shut down: the interrupt is kept and the task ends.
					log.error("", e);
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		// Reached only with a non-null ticket.
		authSupervisor.actOnSessionTicket(sessionTicket);
	}

	public void setUsername(String userName) {
		this.username = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * @return the authSupervisor
	 */
	public AuthenticationSupervisor getAuthSupervisor() {
		return authSupervisor;
	}

	/**
	 * @param authSupervisor
	 *            the authSupervisor to set
	 */
	public void setAuthSupervisor(AuthenticationSupervisor authSupervisor) {
		this.authSupervisor = authSupervisor;
	}

	/**
	 * @return the ticketTryInterval
	 */
	public long getTicketTryInterval() {
		return ticketTryInterval;
	}

	/**
	 * @param ticketTryInterval
	 *            the ticketTryInterval to set
	 */
	public void setTicketTryInterval(long ticketTryInterval) {
		this.ticketTryInterval = ticketTryInterval;
	}
}
