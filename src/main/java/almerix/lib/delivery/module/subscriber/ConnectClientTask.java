/*
 * Runnable that makes one connection attempt for a service and reports the outcome to the
 * ConnectionSupervisor it was given.
 */
package almerix.lib.delivery.module.subscriber;

import almerix.lib.delivery.api.IClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectClientTask implements Runnable {

    private static Logger log = LoggerFactory.getLogger(ConnectClientTask.class);

    private IClient client;
    private String serviceId;
    private ConnectionSupervisor sourceConnectionSupervisor;

    public ConnectClientTask(ConnectionSupervisor sourceConnectionSupervisor, IClient client, String serviceId) {
        this.client = client;
        this.serviceId = serviceId;
        this.sourceConnectionSupervisor = sourceConnectionSupervisor;
    }

    @Override
    public void run() {
        // A null return means the attempt failed, so the service is marked DISCONNECTED first. The
        // post-connection check below runs after success and failure alike.
        IClient c = client.connect();
        if (c == null) {
            log.error("Cannot connect to client {} {}", client.configuration().getHost(), client.configuration().getPort());
            sourceConnectionSupervisor.annotateClient(serviceId, ConnectionState.DISCONNECTED);
        }

        sourceConnectionSupervisor.doPostConnectionCheck(serviceId);

    }
}
