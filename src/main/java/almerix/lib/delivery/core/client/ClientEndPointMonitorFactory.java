/*
 * Guice assisted-inject factory; DefaultClientModule builds its implementation, which passes these
 * arguments to the ClientEndPointMonitor constructor.
 */
package almerix.lib.delivery.core.client;

import almerix.lib.delivery.api.IClient;
import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.ITransport;

public interface ClientEndPointMonitorFactory {

	ClientEndPointMonitor create(IClient client, IRouter router, ITransport transport);
}
