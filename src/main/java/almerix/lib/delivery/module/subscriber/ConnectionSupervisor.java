/*
 * Keeps one client connection per service id and runs connects and disconnects on the injected
 * scheduled executor. connectToSource builds a client from the source URI through clientFactory
 * and stores it in the map. It then either connects at once when the subscriber has a ticket or
 * marks the entry WAITING for connectWaitingClients. The connect and disconnect tasks report back
 * through annotateClient. The reconnection task scheduled by start polls getDisconnectedClients
 * and calls connectClient or the failure handlers. setSubscriber must be called before
 * connectToSource, and after stop each finished disconnect runs cleanUp, which shuts the executor
 * down once every entry is DISCONNECTED.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import almerix.lib.delivery.api.IClient;
import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionSupervisor {

	private static Logger log = LoggerFactory.getLogger(ConnectionSupervisor.class);

	/**
	 * Keyed by service id with one entry per id, so a new connection for an id replaces the old
	 * entry. The lookup and update methods reach it inside objectLock.
	 */
	private Map<String, ConnectionInfo> connectionInfoMap = new HashMap<>();

	private ScheduledExecutorService executor;

	private Object objectLock = new Object();

	ClientFactory clientFactory;
	
	private ReconnectClientTask reconnectionTask;
	
	/**
	 * Null until start schedules the reconnection task. stop cancels the future but leaves the
	 * field set, so a later start only logs a warning and does not schedule again.
	 */
	ScheduledFuture<?> reconnectFuture;

	private ScopedSubscriber subscriber;

	/**
	 * Set by stop. cleanUp returns at once until this is true, so disconnects made while running
	 * never shut the executor down.
	 */
	private boolean isStopped;

	@Inject
	public ConnectionSupervisor
		(@Named ("SUBSCRIBER_EXECUTOR") ScheduledExecutorService executorService)
		{ executor = executorService;
	}


	/**
	 * A missing entry or one whose life cycle is complete gets a new client. An entry that is
	 * neither active nor complete is left alone, for example one still DISCONNECTED and waiting
	 * for the reconnection task, so no second client is made for that id.
	 */
	public void connectToSource(StreamSource source, IEndPointListener listener){
		String serviceId = source.serviceId;
		URI sourceUri = source.uri;
		if(hasActiveConnection(serviceId)) {
			log.warn("Client already connected to  " + sourceUri.getHost() + " " + sourceUri.getPort() + ". Not taking any action");
		}else {
			ConnectionInfo existingConnection = getConnectionInfo(source.serviceId);
			
			if (existingConnection == null) {
				_connect(source, listener);
				
			} else if (existingConnection.isLifeCycleComplete()){
				_connect(source, listener);
			}
		}
	}

	private void _connect(StreamSource source, IEndPointListener listener) {
		URI sourceUri = source.uri;
		IClient client = null;
		// Scheme "tcp" or "ssl" picks that client type, and any other scheme passes an empty
		// string to the factory.
		if(sourceUri.getScheme().equals("tcp")) {
			 client = clientFactory.create("tcp");
		}
		else if(sourceUri.getScheme().equals("ssl")) {
			 client = clientFactory.create("ssl");
		}else {
			 client = clientFactory.create("");
			}
		client.configuration().setHost(sourceUri.getHost());
		client.configuration().setPort(sourceUri.getPort());
		
		 if(listener!=null){client.attachListener(listener);}
		// The entry is stored before any connect starts, so the connect task and annotateClient
		// can find it by service id.
		ConnectionInfo newConnectionInfo = addClientToServiceIdMap(source.serviceId, client);
		// Without a ticket the entry waits as WAITING until connectWaitingClients starts it.
		if(subscriber.isTicketAvailable()){
			connectClient(newConnectionInfo);
		}else {
			annotateClient(source.serviceId, ConnectionState.WAITING);
		}
	}
	
	/**
	 * The lookup is locked but the disconnect itself runs on the executor. Marking the life cycle
	 * complete before the disconnect is queued keeps the entry out of reconnection and lets
	 * connectToSource replace it. The entry stays in the map.
	 */
	public void disconnectSource(String serviceId) {
		ConnectionInfo connectionInfo = null;
		synchronized(objectLock) {
			connectionInfo = connectionInfoMap.get(serviceId);
		}
		if(connectionInfo !=null) {
			IClient client = connectionInfo.getClient();
			log.debug("Disconnecting from source " + client.configuration().getHost() + " " + client.configuration().getPort());
			connectionInfo.setLifeCycleComplete(true);
			executor.execute(new DisconnectClientTask(this, client, serviceId));
		}
	}

	protected boolean hasActiveConnection(String serviceId) {
		ConnectionInfo connectionInfo = getConnectionInfo(serviceId);
		if(connectionInfo == null) {
			return false;
		}
		return ConnectionState.isActive(connectionInfo.getState());
	}
	
	protected IClient getClient(String serviceId) {
		ConnectionInfo connectionInfo = getConnectionInfo(serviceId);
		if(connectionInfo == null) {
			return null;
		}
		return connectionInfo.getClient();
	}
	
	/**
	 * Matches endpoints by reference (==) in a linear scan and returns the first match, or null
	 * when no client owns the endpoint. getClient(IEndPoint) below scans the same way.
	 */
	protected ConnectionInfo getConnectionInfo(IEndPoint ep) {
		synchronized (objectLock) {
			for (ConnectionInfo connectionInfo : connectionInfoMap.values()) {
				IEndPoint e = connectionInfo.getClient().getEndPoint();
				if (e == ep) {
					return connectionInfo;
				}
			}
		}
		return null;
	}
	
	protected IClient getClient(IEndPoint ep) {
		synchronized (objectLock) {
			for (ConnectionInfo connectionInfo : connectionInfoMap.values()) {
				IEndPoint e = connectionInfo.getClient().getEndPoint();
				if (e == ep) {
					return connectionInfo.getClient();
				}
			}
		}
		return null;
	}
	
	protected String getServiceId(IEndPoint ep) {
		ConnectionInfo c = getConnectionInfo(ep);
		if (c == null) {
			return null;
		} else {
			return c.getServiceId();
		}
	}

	protected ConnectionInfo getConnectionInfo(String serviceId){
		synchronized(objectLock) {
			return connectionInfoMap.get(serviceId);
		}
	}

	protected ConnectionState getConnectionState(String serviceId) {
		ConnectionInfo connectionInfo = getConnectionInfo(serviceId);
		if(connectionInfo == null) {
			return null;
		}
		return connectionInfo.getState();
	}

	/**
	 * Any existing entry is dropped from the map and replaced. Its client is not disconnected
	 * here.
	 */
	private ConnectionInfo addClientToServiceIdMap(String serviceId, IClient client) {
		synchronized(objectLock) {
			ConnectionInfo existing = connectionInfoMap.get(serviceId);
			if(existing != null) {
				log.info("Client already exists with serviceId " + serviceId+ " with state " + existing.getState()+ ".Replacing" );
			}
			ConnectionInfo newConnectionInfo = new ConnectionInfo(serviceId, client);
			connectionInfoMap.put(serviceId, newConnectionInfo);
			return newConnectionInfo;
		}
	}

	/**
	 * Expects an entry for the id. The lookup and the state change both happen under the lock.
	 */
	public void annotateClient(String serviceId, ConnectionState connectionState) {
		synchronized(objectLock) {
			ConnectionInfo connectionInfo = connectionInfoMap.get(serviceId);
			connectionInfo.changeState(connectionState);
		}
	}

	/**
	 * An empty map counts as all disconnected. Because DisconnectClientTask calls this after each
	 * disconnect, the last disconnect to finish after stop is the one that shuts the executor
	 * down.
	 */
	public void cleanUp() {
		if(!isStopped) {
			return;
		}
		boolean allDisconnected = true;
		for(ConnectionInfo connectionInfo :connectionInfoMap.values()) {
			if(connectionInfo.getState() != ConnectionState.DISCONNECTED) {
				allDisconnected = false;
				break;
			}
		}
		if(allDisconnected) {
			executor.shutdown();
		}
	}

	/**
	 * The endpoint lookup holds the lock, but the state change after it does not.
	 */
	public void annotateClient(IEndPoint endPoint, ConnectionState connectionState) {
		ConnectionInfo connectionInfo = getConnectionInfo(endPoint);
		connectionInfo.changeState(connectionState);
	}
	
	public void dropState(IEndPoint endpoint) {
		
	}

	public Set<IClient> getAuthenticatedClients() {
		Set<IClient> authenticatedClients = new HashSet<>();
		synchronized(objectLock) {
		for(ConnectionInfo connectionInfo : connectionInfoMap.values()) {
			if(ConnectionState.isAuthenticationDone(connectionInfo.getState())) {
				authenticatedClients.add(connectionInfo.getClient());
				}
			}
		}
		return authenticatedClients;
	}
	
	/**
	 * Entries closed through disconnectSource have their life cycle marked complete and are left
	 * out, so only connections that dropped on their own are retried.
	 */
	public Set<ConnectionInfo> getDisconnectedClients(){
		Set<ConnectionInfo> disconnectedClients = new HashSet<>();
		synchronized(objectLock) {
		for(ConnectionInfo connectionInfo : connectionInfoMap.values()) {
			if (connectionInfo.getState()==ConnectionState.DISCONNECTED && !connectionInfo.isLifeCycleComplete()) {
				disconnectedClients.add(connectionInfo);
				}
			}
		}
		return disconnectedClients;
	}
	
	/**
	 * The lock is held for the whole scan. connectClient only queues a task, so each iteration is
	 * short.
	 */
	public void connectWaitingClients() {
		synchronized(objectLock) {
			for(ConnectionInfo connectionInfo : connectionInfoMap.values()) {
				if (connectionInfo.getState() == ConnectionState.WAITING) {
					connectClient(connectionInfo);
				}
			}
		}
	}

	protected void connectClient(ConnectionInfo connectionInfo) {
		// Setting CONNECTING before queuing means the next reconnection pass no longer sees the
		// entry as DISCONNECTED and does not queue a second attempt for it.
		connectionInfo.changeState(ConnectionState.CONNECTING);
		executor.execute(new ConnectClientTask(this, connectionInfo.getClient(), connectionInfo.getServiceId()));
	}


	public ScopedSubscriber getSubscriber() {
		return subscriber;
	}


	public void setSubscriber(ScopedSubscriber subscriber) {
		this.subscriber = subscriber;
	}


	public ClientFactory getClientFactory() {
		return clientFactory;
	}

	@Inject
	public void setClientFactory(ClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}


	protected void handleReconnectionFail(ConnectionInfo connectionInfo) {
		subscriber.handleReconnectionFail(connectionInfo.getServiceId());
		
	}


	public void doPostConnectionCheck(String serviceId) {
		subscriber.checkForAbortedSources(serviceId);
	}
	
	public void start(){
		if(reconnectFuture==null) {
		// The first pass runs immediately and later passes run checkIntervalMs after the previous
		// one ends. This needs setReconnectionTask to have been injected.
		reconnectFuture = executor.scheduleWithFixedDelay(reconnectionTask, 0, reconnectionTask.checkIntervalMs, TimeUnit.MILLISECONDS);
		}else {
		log.warn("Reconnect task is already started. Not starting again.");
		}
		
	}


	public void stop() {
		if(reconnectFuture!=null) {
		// cancel(true) may interrupt a pass that is in progress.
		reconnectFuture.cancel(true);
		}
		isStopped = true;
	}


	public ReconnectClientTask getReconnectionTask() {
		return reconnectionTask;
	}

	@Inject
	public void setReconnectionTask(ReconnectClientTask reconnectionTask) {
		this.reconnectionTask = reconnectionTask;
		// Back-links the task so its passes can query and drive this supervisor.
		reconnectionTask.setConnectionSupervisor(this);
	}


}
