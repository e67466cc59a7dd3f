/*
 * Runs a Netty server that, for each accepted socket, picks a router and transport (the preset
 * ones or fresh ones from the core component factory), puts a new ServerEndPointMonitor on the
 * pipeline and tracks the channel. Monitor events come back through onEvent, which stores
 * keep-alive settings on a newly connected endpoint and then forwards the event to user listeners
 * through the event dispatcher. Message-group processors and pre-parsing hooks registered here are
 * handed to monitors as copies, and Guice method injection registers the keep-alive pair
 * automatically. The dispatcher and factory arrive by setter injection, so they must be set before
 * listeners are attached or connections arrive.
 */
package almerix.lib.delivery.core.server;

import com.google.inject.Inject;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.IServer;
import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.api.ServerConfig;
import almerix.lib.delivery.api.events.EPConnectedEvent;
import almerix.lib.delivery.api.events.EPDisconnectedEvent;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.events.IEPEventDispatcher;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.core.CoreComponentFactory;
import almerix.lib.delivery.core.keepalive.KeepAliveConstants;
import almerix.lib.delivery.core.keepalive.KeepAliveGroupPreParsingHook;
import almerix.lib.delivery.core.keepalive.KeepAliveGroupProcessor;
import almerix.lib.delivery.core.keepalive.KeepAliveMessageGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultServer extends NettyBaseServer implements IServer, IEndPointListener {

	Logger log = LoggerFactory.getLogger(DefaultServer.class);
	private ServerEndPointMonitorFactory serverEPMF;
	private ITransport transport;
	private IRouter router;
	protected CoreComponentFactory ccFactory;
	/**
	 * Keyed by group, so registering a group again replaces its processor. Monitors read a copy of
	 * this map when they create an endpoint, so later registrations don't reach endpoints that
	 * already exist.
	 */
	private Map<IMessageGroup, IMessageGroupProcessor> registeredMessageGroups;
	private Map<IMessageGroup, IPreParsingHook> registeredPreParsingHooks;
	private IEPEventDispatcher eventDispatcher;
	/**
	 * Starts from the configuration's idle-state keep-alive flag and can be overridden by
	 * setKeepAlive. It is read again at each connect.
	 */
	boolean keepAlive;

	@Inject
	public DefaultServer(ServerConfig configuration, ServerEndPointMonitorFactory serverEPMF) {
		super(configuration);
		this.serverEPMF = serverEPMF;

		registeredMessageGroups = new HashMap<IMessageGroup, IMessageGroupProcessor>();
		registeredPreParsingHooks = new HashMap<IMessageGroup, IPreParsingHook>();
		this.keepAlive = configuration.isIdleStateKeepAlive();
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {

		// ccFactory arrives by setter injection and must be set before any connection arrives.
		// This override does not call super, so defaultChannelListener is never used here.
		// A router or transport set through setInitialRouter or setInitialTransport is used instead.
		IRouter router = this.router != null ? this.router : ccFactory.createRouter(ch);
		ITransport transport = this.transport != null ? this.transport : ccFactory.createTransport(ch);

		// When a router or transport was preset, that same instance is shared by every connection.
		setupChannel(ch, router, transport);
	}

	protected void setupChannel(SocketChannel ch, IRouter router, ITransport transport) {
		ChannelPipeline channelPipeline = ch.pipeline();
		// Create ServerEndpoint Monitor
		ServerEndPointMonitor serverEndPointMonitor = serverEPMF.create(this, router, transport);
		// Setup monitor events to be passed to EventDispatcher
		serverEndPointMonitor.setListener(this);
		// A fresh monitor is built per channel, so unlike the base class's default listener it
		// does not have to be @Sharable.
		channelPipeline.addLast(serverEndPointMonitor);
		// Group membership is what lets stopNettyServer close this connection, and the size logged
		// next already includes it.
		getChannelGroup().add(ch);
		log.info("Number of active connections {}", getChannelGroup().size());
	}

	@Override
	public void attachListener(IEndPointListener listener) {
		// Needs the dispatcher from setEventDispatcher; before that injection the field is null
		// and this call throws NullPointerException.
		eventDispatcher.registerListener(listener);
	}

	@Override
	public void detachListener(IEndPointListener listener) {
		eventDispatcher.deregisterListener(listener);
	}

	@Override
	public IServer start() {
		try {
			// If the server is already running, the base class stops it and then binds again.
			super.startNettyServer();
			return this;
		} catch (Exception e) {
			log.error("Internal Error occurred while starting Netty Base server", e);
			// Failure is reported by returning null instead of throwing, so callers must check the
			// result before chaining.
			return null;
		}
	}

	@Override
	public IServer registerMessageGroup(IMessageGroup group, IMessageGroupProcessor messageGroupProcessor) {
		this.registeredMessageGroups.put(group, messageGroupProcessor);
		return this;
	}

	@Override
	public IServer setInitialTransport(ITransport transport) {
		this.transport = transport;
		return this;
	}

	@Override
	public IServer setInitialRouter(IRouter router) {
		this.router = router;
		return this;
	}

	/**
	 * Receives every event from the monitors, because setupChannel registers this server as each
	 * monitor's listener.
	 */
	@Override
	public void onEvent(EPEvent event) {

		// Do any server specific setup..
		if (event instanceof EPConnectedEvent) {
			// Setup Keep alive
			setupKeepAlive(event.getEndpoint());
		}
		if (event instanceof EPDisconnectedEvent) {
			log.info("Number of active connections {}", getChannelGroup().size());
		}
		// Dispatch event to all user provided listeners
		eventDispatcher.dispatchEvent(event);

	}



	private void setupKeepAlive(IEndPoint ep) {
		ep.setState(KeepAliveConstants.ATTR_KEEP_ALIVE, keepAlive);

		// The configured interval is narrowed to int, so the attribute stored on the endpoint is
		// an Integer.
		Integer keepAliveInterval = (int) config.getKeepAliveInterval();

		ep.setState(KeepAliveConstants.ATTR_KEEP_ALIVE_INTERVAL, keepAliveInterval);
	}

	

	@Override
	public void stop() {
		try {
			super.stopNettyServer();
		} catch (InterruptedException e) {
			log.error("Error while stopping Netty base server", e);
			e.printStackTrace();
		}
	}

	@Override
	public Map<IMessageGroup, IMessageGroupProcessor> getRegisteredMessageGroups() {

		// Returns a new map so that monitors can iterate over it without seeing or causing later
		// changes to the server's registrations.
		Map<IMessageGroup, IMessageGroupProcessor> returnMap = new HashMap<IMessageGroup, IMessageGroupProcessor>();
		for (IMessageGroup key : this.registeredMessageGroups.keySet()) {
			returnMap.put(key, this.registeredMessageGroups.get(key));
		}

		return returnMap;
	}

	public IEPEventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	@Inject
	public void setEventDispatcher(IEPEventDispatcher epEventDispatcher) {
		this.eventDispatcher = epEventDispatcher;
	}

	@Override
	public IServer registerPreParsingHook(IMessageGroup group, IPreParsingHook preParsingHook) {
		this.registeredPreParsingHooks.put(group, preParsingHook);
		return this;
	}

	@Override
	public Map<IMessageGroup, IPreParsingHook> getRegisteredPreParsingHooks() {
		// Returns a copy for the same reason as getRegisteredMessageGroups.
		Map<IMessageGroup, IPreParsingHook> returnMap = new HashMap<IMessageGroup, IPreParsingHook>();
		for (IMessageGroup key : this.registeredPreParsingHooks.keySet()) {
			returnMap.put(key, this.registeredPreParsingHooks.get(key));
		}
		return returnMap;
	}

	@Inject
	private void registerKeepAlivePreParsingHook(KeepAliveMessageGroup grp, KeepAliveGroupPreParsingHook hook) {
		registerPreParsingHook(grp, hook);
	}

	/**
	 * Like the hook above, this keep-alive processor is registered during injection, so every
	 * endpoint gets it by default.
	 */
	@Inject
	private void registerKeepAliveGroupProcessor(KeepAliveMessageGroup kaGroup, KeepAliveGroupProcessor kaProcessor) {
		this.registerMessageGroup(kaGroup, kaProcessor);
	}

	@Inject
	public void setCCFactory(CoreComponentFactory ccFactory) {
		// The factory is only consulted for channels when no initial router or transport was set.
		this.ccFactory = ccFactory;
	}
	
	@Override
	public IServer setKeepAlive(boolean keepAlive) {
		// Only endpoints that connect after this call see the new value, because setupKeepAlive
		// copies it at connect time.
		this.keepAlive = keepAlive;
		return this;
	}

	@Override
	public boolean isKeepAlive() {
		return keepAlive;
	}

	@Override
	public ServerConfig configuration() {
		// Returns the same object as getConfig in the base class.
		return this.config;
	}

}
