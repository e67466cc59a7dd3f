/*
 * Runnable that ConnectionSupervisor.disconnectSource queues. It disconnects the client on an
 * executor thread, then marks the entry DISCONNECTED and runs cleanUp in that order.
 */
package almerix.lib.delivery.module.subscriber;

import almerix.lib.delivery.api.IClient;

public class DisconnectClientTask implements Runnable{

	private IClient client;
	private String serviceId;
	private ConnectionSupervisor sourceConnectionSupervisor;

	public DisconnectClientTask(
			ConnectionSupervisor sourceConnectionSupervisor,
			IClient client,
			String serviceId){

		this.client = client;
		this.serviceId = serviceId;
		this.sourceConnectionSupervisor = sourceConnectionSupervisor;

	}

	@Override
	public void run() {
		client.disconnect();
		// The state changes only after disconnect returns. The entry's life cycle is already
		// complete, so the reconnection task skips it.
		sourceConnectionSupervisor.annotateClient(this.serviceId, ConnectionState.DISCONNECTED);
		sourceConnectionSupervisor.cleanUp();
	}
}
