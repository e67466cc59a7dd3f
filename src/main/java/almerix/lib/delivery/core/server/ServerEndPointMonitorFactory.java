/*
 * An assisted-inject factory, implemented by Guice through DefaultServerModule, that builds a new
 * monitor from each call's arguments.
 */
package almerix.lib.delivery.core.server;

import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.IServer;
import almerix.lib.delivery.api.ITransport;

public interface ServerEndPointMonitorFactory {
	public ServerEndPointMonitor create(IServer server, IRouter router, ITransport transport);
}
