/*
 * Periodic pass that ConnectionSupervisor.start schedules every checkIntervalMs. Each pass takes
 * the entries that dropped without a requested disconnect. It reports failure for those at the
 * configured retry limit and queues a reconnect for the rest once the auto-reconnect interval has
 * passed since their last connection time. Example: interval 5000 and last connection at 10000 ms;
 * a pass at 13000 skips the entry and one at 15000 or later queues it.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.Inject;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReconnectClientTask implements Runnable{
	private static Logger log = LoggerFactory.getLogger(ReconnectClientTask.class);
	/**
	 * Read once when start schedules the task, so changing it later does not alter the running
	 * schedule.
	 */
	long checkIntervalMs = 2000;
	private SubscriberConfig subConfig;
	private ConnectionSupervisor connectionSupervisor;

	@Override
	public void run() {
		try {
			Set<ConnectionInfo> disconnectedClients = connectionSupervisor.getDisconnectedClients();
			for (ConnectionInfo connectionInfo : disconnectedClients) {
				// Reaching the limit reports failure and, instead of reconnecting, runs the check
				// that follows a connection attempt, which drops the sources the failure aborted.
				if (connectionInfo.getRetryCount() >= subConfig.getReconnectCount()) {
					connectionSupervisor.handleReconnectionFail(connectionInfo);
					connectionSupervisor.doPostConnectionCheck(connectionInfo.getServiceId());
				}
				else if (System.currentTimeMillis() - connectionInfo.getLastConnectionTimeMs() >= subConfig.getAutoReconnectIntervalMs()) {
					connectionSupervisor.connectClient(connectionInfo);
				}
			}
		}catch(Exception ex) {
			log.error("Error in ReconnectClientTask", ex);
		}

	}

	public ConnectionSupervisor getConnectionSupervisor() {
		return connectionSupervisor;
	}


	public void setConnectionSupervisor(ConnectionSupervisor connectionSupervisor) {
		this.connectionSupervisor = connectionSupervisor;
	}


	public SubscriberConfig getSubConfig() {
		return subConfig;
	}


	@Inject
	public void setSubConfig(SubscriberConfig subConfig) {
		this.subConfig = subConfig;
	}


	public long getCheckIntervalMs() {
		return checkIntervalMs;
	}


	public void setCheckIntervalMs(long checkIntervalMs) {
		this.checkIntervalMs = checkIntervalMs;
	}



}
