/*
 * A per-connection pipeline handler. When the base class asks for an endpoint, it builds one from
 * EndPointFactory with the router and transport it was created with, then copies onto it every
 * processor and pre-parsing hook the server has registered at that moment.
 */
package almerix.lib.delivery.core.server;

import com.google.inject.assistedinject.Assisted;

import io.netty.channel.socket.SocketChannel;

import java.util.Map;

import javax.inject.Inject;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.IServer;
import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.core.AbstractEndPointMonitor;
import almerix.lib.delivery.core.EndPointFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerEndPointMonitor extends AbstractEndPointMonitor implements NamedHandler{

	Logger log = LoggerFactory.getLogger(ServerEndPointMonitor.class);
	private IRouter router;
	private ITransport transport;
	private IServer server;
	/**
	 * Guice fills this field after the constructor runs, so it can be used in create but not in
	 * the constructor.
	 */
	@Inject
	private EndPointFactory endPointFactory;
	
	
	@Inject
	public ServerEndPointMonitor(@Assisted IServer server, @Assisted IRouter router, @Assisted ITransport transport) {
		super();
		this.router = router;
		this.transport = transport;
		this.server = server;
	}


	@Override
	public IEndPoint create(SocketChannel channel) {
		// Create the endpoint and copy the server's registered processors and hooks onto it
		IEndPoint ep = endPointFactory.create(channel, router, transport);
		// The server returns a copy, so iterating here does not touch the server's own map, and
		// groups registered later are not added to this endpoint.
		Map<IMessageGroup, IMessageGroupProcessor> registeredGroups = server.getRegisteredMessageGroups();
		for(IMessageGroup key : registeredGroups.keySet()) {
			ep.registerGroupProcessor(key, registeredGroups.get(key));
		}
		// Hooks are copied after processors, but both are finished before the endpoint is
		// returned.
		Map<IMessageGroup, IPreParsingHook> registeredPreParsingHooks = server.getRegisteredPreParsingHooks();
		for(IMessageGroup key : registeredPreParsingHooks.keySet()) {
			ep.registerPreParsingHook(key, registeredPreParsingHooks.get(key));
		}
		return ep;
	}

	/**
	 * @return the server
	 */
	public IServer getServer() {
		return server;
	}


	@Override
	public String getName() {
		// The same constant for every monitor instance.
		return "SERVER_ENDPOINT_MONITOR";
	}

}
