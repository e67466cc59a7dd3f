/*
 * A Netty client that connects to the configured host and port and returns once its endpoint is
 * up. connect() creates a future, starts the Netty connection and blocks until onEvent receives an
 * EPConnectedEvent. That event stores the endpoint, writes the keep-alive settings into its state
 * and completes the future. Each new channel gets a ClientEndPointMonitor built with the initial
 * router and transport if they are set, otherwise with ones the core factory creates for that
 * channel. Message groups and pre-parsing hooks registered here are copied into each endpoint when
 * the monitor creates it, so they must be registered before connecting.
 */
package almerix.lib.delivery.core.client;

import com.google.inject.Inject;

import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import almerix.lib.delivery.api.ClientConfig;
import almerix.lib.delivery.api.IClient;
import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.api.events.EPConnectedEvent;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.events.IEPEventDispatcher;
import almerix.lib.delivery.api.exceptions.DeliveryExceptionHandler;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.core.CoreComponentFactory;
import almerix.lib.delivery.core.EndPoint;
import almerix.lib.delivery.core.keepalive.KeepAliveConstants;
import almerix.lib.delivery.core.keepalive.KeepAliveGroupPreParsingHook;
import almerix.lib.delivery.core.keepalive.KeepAliveMessageGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultClient extends NettyBaseClient implements IClient, IEndPointListener {

	private static Logger log = LoggerFactory.getLogger(DefaultClient.class);

	private ITransport transport;
	private IRouter router;
	public CoreComponentFactory ccFactory;
	private IEPEventDispatcher eventDispatcher;

	private Map<IMessageGroup, IMessageGroupProcessor> registeredMessageGroups = new HashMap<IMessageGroup, IMessageGroupProcessor>();
	private Map<IMessageGroup, IPreParsingHook> registeredPreParsingHooks = new HashMap<IMessageGroup, IPreParsingHook>();
	ClientEndPointMonitorFactory clientEPMF;
	private boolean keepAlive;
	private IEndPoint endpoint;

	/**
	 * Replaced on every connect() call and completed by handleConnected; connect() waits on it.
	 */
	private CompletableFuture<EndPoint> connectionFuture;

	private DeliveryExceptionHandler exceptionHandler;

	
	@Inject
	public DefaultClient(ClientConfig clientConfig,
							ClientEndPointMonitorFactory clientEPMF){
		super(clientConfig);
		this.clientEPMF = clientEPMF;
		// Keep-alive defaults to on; setKeepAlive affects only endpoints connected afterwards,
		// since the value is copied into endpoint state at connection.
		this.keepAlive = true;
	}
	
	@Override
	public void onEvent(EPEvent event) {
		// Connection events update this client before being forwarded, so listeners already see
		// getEndPoint() set; every event, connected or not, goes to the dispatcher.
		if (event instanceof EPConnectedEvent) {
			handleConnected((EPConnectedEvent) event);
		}
		eventDispatcher.dispatchEvent(event);
	}

	private void handleConnected(EPConnectedEvent event) {
		this.endpoint = event.getEndpoint();
		setupKeepAlive(this.endpoint);
		// The endpoint must be an EndPoint instance, since the future is typed to that class.
		connectionFuture.complete((EndPoint) this.endpoint);
	}

	private void setupKeepAlive(IEndPoint ep) {
		ep.setState(KeepAliveConstants.ATTR_KEEP_ALIVE, keepAlive);
		// The configured interval is narrowed to int and boxed before being stored as endpoint
		// state.
		Integer keepAliveInterval = (int) clientConfig.getKeepAliveInterval(); 
		ep.setState(KeepAliveConstants.ATTR_KEEP_ALIVE_INTERVAL, keepAliveInterval);
	}

	@Override
	public IClient connect() {
		IClient returnObj = null;
		try{
			log.info("Starting client");
			connectionFuture = new CompletableFuture<>();
			super.connectNettyClient();
			// Returns when handleConnected completes the future; a connect failure thrown by
			// connectNettyClient lands in the catch below instead.
			connectionFuture.get();
			returnObj = this;
		}catch(Exception e){
			log.error("Error while connecting to client", e);
			// The caller gets null and will not disconnect, so the attempt's thread stops here.
			shutDownWorkerGroup();
			returnObj = null;
		}
		return returnObj;
	}

	@Override
	public void disconnect() {
		try{
			log.trace("Disconnecting Client");
			super.disconnectNettyClient();
		}catch(Exception e){
			log.error("Error while disconnecting client", e);
		}
	}

	@Override
	public ClientConfig configuration() {
		return this.clientConfig;
	}

	@Override
	public IClient setInitialTransport(ITransport transport) {
		this.transport = transport;
		return this;
	}

	@Override
	public IClient setInitialRouter(IRouter router) {
		this.router = router;
		return this;
	}

	@Override
	public void attachListener(IEndPointListener listener) {
		// eventDispatcher is set by setter injection, so these calls need a client obtained from
		// the injector.
		eventDispatcher.registerListener(listener);
	}
	
	@Override
	public void detachListener(IEndPointListener listener) {
		eventDispatcher.deregisterListener(listener);
	}
	
	@Override
	protected void initChannel(SocketChannel ch) throws Exception{
		// This override replaces the base class's initChannel, so the default channel listener is
		// not used by this client.
		IRouter router = this.router != null ? this.router : ccFactory.createRouter(ch);
		ITransport transport = this.transport != null ? this.transport : ccFactory.createTransport(ch);
		setupChannel(ch, router, transport);
		
	}
	
	protected void setupChannel(SocketChannel ch, IRouter router, ITransport transport){
		ChannelPipeline channelPipeline = ch.pipeline();
		// Keeps the latest channel in the base class field that disconnectNettyClient closes.
		socketChannel = ch;
		ClientEndPointMonitor clientEndPointMonitor = clientEPMF.create(this, router, transport);
		clientEndPointMonitor.setListener(this);
		channelPipeline.addLast(clientEndPointMonitor);
	}
	
	@Override
	public IClient registerMessageGroup(IMessageGroup group, IMessageGroupProcessor messageGroupProcessor) {
		registeredMessageGroups.put(group, messageGroupProcessor);
		return this;
	}

	@Override
	public Map<IMessageGroup, IMessageGroupProcessor> getRegisteredMessageGroups() {
		// Callers get a shallow copy, so changes to the returned map do not alter the
		// registrations.
		Map<IMessageGroup, IMessageGroupProcessor> returnMap = new HashMap<IMessageGroup, IMessageGroupProcessor>();
		returnMap.putAll(this.registeredMessageGroups);
		return returnMap;
	}

	public IEPEventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	@Inject
	public void setEventDispatcher(IEPEventDispatcher eventDispatcher) {
		this.eventDispatcher = eventDispatcher;
	}

	@Override
	public IClient registerPreParsingHook(IMessageGroup group, IPreParsingHook preParsingHook) {
		registeredPreParsingHooks.put(group, preParsingHook);
		return this;
	}

	@Override
	public Map<IMessageGroup, IPreParsingHook> getRegisteredPreParsingHooks() {
		Map<IMessageGroup, IPreParsingHook> returnMap = new HashMap<IMessageGroup, IPreParsingHook>();
		returnMap.putAll(this.registeredPreParsingHooks);
		return returnMap;
	}
	
	@Override
	public IClient setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
		return this;
	}

	@Override
	public IEndPoint getEndPoint() {
		return this.endpoint;
	}

	/**
	 * Guice calls this after construction, so every injected client already has the keep-alive
	 * hook registered for its group.
	 */
	@Inject
	private void registerKeepAlivePreParsingHook(KeepAliveMessageGroup grp, KeepAliveGroupPreParsingHook hook){
		this.registerPreParsingHook(grp, hook);
	}
	
	@Inject
	public void setCCFactory(CoreComponentFactory ccFactory) {
		this.ccFactory = ccFactory;
	}

	@Override
	public boolean isKeepAlive() {
		return keepAlive;
	}
}
