/*
 * Keeps a subscriber's session ticket current by running a renewal task on a shared scheduled
 * executor at a fixed delay. start cancels any earlier schedule, then builds a task from the
 * injected provider, filled with this supervisor, its client id and the scope config's credentials
 * and discovery URI. actOnSessionTicket stores the latest ticket and forwards a token and the
 * ticket string to the subscriber. setSubscriber must come before start or actOnSessionTicket,
 * since both use the subscriber without a null check.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.inject.name.Named;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import almerix.lib.streamfinder.SessionTicket;
import almerix.lib.streamfinder.SessionToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Controls when the ticket and other auth data are renewed periodically
 *
 */
public class AuthenticationSupervisor {

    private static Logger log = LoggerFactory.getLogger(AuthenticationSupervisor.class);

    private ScheduledExecutorService scheduledExecService;

    private SessionTicket sessionTicket;
    /**
     * Fixed when the instance is built, so every task this supervisor creates gets the same id.
     */
    private final String clientId = SubscriberConstants.getUniqueClientId();
    private ScopedSubscriber subscriber;
    //constructor injected
    private Provider<SessionTicketRenewalTask> ticketRenewalTaskProvider;
    /**
     * Handle of the current schedule. stop cancels it but keeps the reference, so a second stop
     * just cancels an already cancelled future.
     */
    private ScheduledFuture<?> ticketRenewalFuture;
    //assisted injected
    private ScopedSubscriberConfig scopeConfig;


    @AssistedInject
    public AuthenticationSupervisor(Provider<SessionTicketRenewalTask> ticketRenewalTaskProvider,
                                    @Assisted("scopeConfig") ScopedSubscriberConfig scopeConfig,
                                    @Named("SUBSCRIBER_EXECUTOR") ScheduledExecutorService executorService) {
        this.ticketRenewalTaskProvider = ticketRenewalTaskProvider;
        this.scopeConfig = scopeConfig;
        this.scheduledExecService = executorService;
    }


    /**
     * start the service
     */
    public void start() {
        stop(); // cancel any previously scheduled renewal task

        // Initial delay 0 runs the first renewal at once. Each later run starts the configured
        // interval after the previous one ends, so a slow renewal delays the next instead of
        // overlapping it.
        ticketRenewalFuture = scheduledExecService.scheduleWithFixedDelay(createSessionTicketRenewalTask(), 0,
                this.subscriber.getSubscriberConfig().getAuthDataRenewIntervalMs(), TimeUnit.MILLISECONDS);

    }

    private SessionTicketRenewalTask createSessionTicketRenewalTask() {
        SessionTicketRenewalTask task = ticketRenewalTaskProvider.get();
        task.setAuthSupervisor(this);
        task.setClientId(clientId);
        task.setUsername(scopeConfig.getSfConfig().getUsername());
        task.setPassword(scopeConfig.getSfConfig().getPassword());
        task.setUrl(scopeConfig.getSfConfig().getDiscoveryUri());
        return task;
    }


    void stop() {
        stopSessionTicketRenewalFuture();
    }

    private void stopSessionTicketRenewalFuture() {
        if (ticketRenewalFuture != null) {
            // Passing true interrupts the task if it is running at that moment.
            ticketRenewalFuture.cancel(true);
        }
    }


    /**
     * Built anew from the stored ticket on each call; returns null until the first ticket is
     * stored.
     */
    public SessionToken getSessionToken() {
        if (sessionTicket != null) {
            return new SessionToken(sessionTicket.getSessionId(), sessionTicket.getAccessToken(), sessionTicket.getCookie(), sessionTicket.getError());
        } else {
            return null;
        }
    }

    public String getClientId() {
        return clientId;
    }



    public String getTicket() {
        if (sessionTicket != null) {
            return sessionTicket.getTicket();
        }
        return null;
    }


    public ScopedSubscriber getSubscriber() {
        return subscriber;
    }



    public void setSubscriber(ScopedSubscriber subscriber) {
        this.subscriber = subscriber;
    }


    /**
     * The ticket is stored before the subscriber is told, so getTicket and getSessionToken already
     * return it by then. The token is passed on before the ticket string.
     */
    public void actOnSessionTicket(SessionTicket sessionTicket) {
        this.sessionTicket = sessionTicket;
        SessionToken token = new SessionToken(sessionTicket.getSessionId(), sessionTicket.getAccessToken(), sessionTicket.getCookie(), sessionTicket.getError());
        subscriber.actOnSessionToken(token);
        String ticket = sessionTicket.getTicket();
        subscriber.actOnTicket(ticket);
    }

    public ScheduledExecutorService getScheduledExecService() {
        return scheduledExecService;
    }

    public void setScheduledExecService(ScheduledExecutorService scheduledExecService) {
        this.scheduledExecService = scheduledExecService;
    }

}
