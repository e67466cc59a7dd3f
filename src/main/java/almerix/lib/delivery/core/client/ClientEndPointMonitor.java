/*
 * A Netty handler, named CLIENT_ENDPOINT_MONITOR, that builds the client's endpoint for a socket
 * channel. It gets the endpoint from the injected EndPointFactory, using the router and transport
 * given at construction. It then registers on that endpoint every group processor and pre-parsing
 * hook the client holds at that moment.
 */
package almerix.lib.delivery.core.client;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import io.netty.channel.socket.SocketChannel;

import java.util.Map;

import almerix.lib.delivery.api.IClient;
import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.core.AbstractEndPointMonitor;
import almerix.lib.delivery.core.EndPointFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientEndPointMonitor extends AbstractEndPointMonitor implements NamedHandler{

	private static Logger log = LoggerFactory.getLogger(ClientEndPointMonitor.class);
	private IRouter router;
	private ITransport transport;
	private IClient client;

	/**
	 * Field-injected, so it is set only after the constructor returns; create must not run before
	 * injection completes.
	 */
	@Inject
	private EndPointFactory endPointFactory;
	
	@Inject
    public ClientEndPointMonitor(@Assisted IClient client, @Assisted IRouter router, @Assisted ITransport transport){
    	this.router = router;
		this.transport = transport;
		this.client = client;
    }
	
	@Override
	public IEndPoint create(SocketChannel channel){
		IEndPoint ep = endPointFactory.create(channel, router, transport);
		// The client hands back copies of its maps, so groups registered on the client after this
		// call do not reach this endpoint.
		Map<IMessageGroup, IMessageGroupProcessor> registeredGroups = client.getRegisteredMessageGroups();
		for (IMessageGroup key : registeredGroups.keySet())
			ep.registerGroupProcessor(key, registeredGroups.get(key));
		Map<IMessageGroup, IPreParsingHook> registeredPreParsingHooks = client.getRegisteredPreParsingHooks();
		for (IMessageGroup key : registeredPreParsingHooks.keySet())
			ep.registerPreParsingHook(key, registeredPreParsingHooks.get(key));
		return ep;
	}
	
	public IClient getClient(){
		return client;
	}
	
	@Override
	public String getName() {
		return "CLIENT_ENDPOINT_MONITOR";
	}

}
