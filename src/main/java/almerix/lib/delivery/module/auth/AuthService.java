/*
 * Authenticates endpoints by matching the ticket a client presents against the ticket stored in
 * its login session, then re-checks every authenticated endpoint on a schedule. authenticate
 * resolves the scope's config, builds an access request, confirms the login through the access
 * manager, reads the stored ticket and, on a match, records the endpoint in eps. Every reply is
 * sent first, and the AuthSuccessful, AuthFailed or TicketExpired event is dispatched from the
 * send callback. run starts once at construction and reschedules itself after each round; an
 * endpoint whose ticket is gone or keeps mismatching is removed and told it expired. The eps map
 * is shared by disconnect events, session read callbacks, renewTicket and the scheduler thread.
 */
package almerix.lib.delivery.module.auth;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import almerix.lib.access.AccessManager;
import almerix.lib.access.AccessManagerFactory;
import almerix.lib.access.datastructure.AccessRequest;
import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointEventSource;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPDisconnectedEvent;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.events.IEPEventDispatcher;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.EndPoint;
import almerix.lib.delivery.core.http.messages.HttpMessageWrapper;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.delivery.core.websocket.WebSocketRouter;
import almerix.lib.delivery.core.websocket.WebSocketTransport;
import almerix.lib.delivery.module.auth.event.AuthFailed;
import almerix.lib.delivery.module.auth.event.AuthSuccessful;
import almerix.lib.delivery.module.auth.event.TicketExpired;
import almerix.lib.delivery.module.auth.messages.AuthGroup;
import almerix.lib.delivery.module.auth.messages.beans.AuthContent;
import almerix.lib.delivery.module.auth.messages.beans.GeneralResponse;
import almerix.lib.delivery.module.auth.messages.beans.WSAuthContent;
import almerix.lib.session.AsyncSessionAccessor;
import almerix.utility.crypto.Crypto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AuthService
 * 
 * The main service for authentication featuring the following
 * - Periodical ticket checking
 *
 */
@Singleton
public class AuthService implements IEndPointEventSource , IEndPointListener,IAuthService , Runnable  {
	
	static private final Logger log = LoggerFactory.getLogger(AuthService.class);
	
	// EPF
	public static final String EPF_AR = "access_request";
	/**
	 * Keys under which a successful authenticate stores the access request, username and feed
	 * scope on the ServerEndPoint through setData.
	 */
	public  static final String EPF_ACCESS_REQUEST = "access";
	public  static final String EPF_USERNAME = "username";
	public  static final String EPF_SCOPE = "scope";

	/**
	 * Receives every event this service raises, each dispatched only after the matching reply has
	 * been sent.
	 */
	private IEPEventDispatcher eventDispatcher;
	
	private AuthGroup authGroup;
	AuthServiceConfig sharedConfig;
	Provider<WebSocketRouter> webSocketRouterProvider;
	Provider<WebSocketTransport> webSocketTransportProvider;
	private IMessageGroupProcessor processor;
	/**
	 * Authenticated endpoints keyed by ServerEndPoint id. Having an entry here is what
	 * isAuthenticated tests. It is a concurrent map because it is written from session callbacks,
	 * disconnect events and check rounds.
	 */
	private Map<Long, AuthWrapper> eps = new ConcurrentHashMap<>(30, 0.75f, 2);

	private AccessManagerFactory amFactory;

	private ScheduledExecutorService ses;
	
	private Crypto crypto;
	
	/**
	 * Submitting this to the shared scheduler starts the first check round at once; with no
	 * endpoints yet, that round only schedules the next one.
	 */
	@Inject
	public AuthService(AuthServiceConfig config, AuthGroup group, AccessManagerFactory factory, @Named("CommonSES") ScheduledExecutorService ses){
		authGroup=group;
		this.sharedConfig = config;
		this.ses = ses;
		this.amFactory = factory;
		this.ses.submit(this);
	}
	
	@Inject
	public void setEventDispatcher(IEPEventDispatcher dispatcher){
		this.eventDispatcher = dispatcher;
	}
	
	/**
	 * Hands the processor a back reference to this service besides storing it.
	 */
	@Inject
	public void setProcessor(AuthGroupProcessor processor){
		this.processor = processor;
		processor.setAuthService(this);
	}
	
	
	@Inject
	public void setCrypto(Crypto crypto) {
		this.crypto = crypto;
	}
	
	@Inject
	public void setWebSocketRouterProvider(Provider<WebSocketRouter> webSocketRouterProvider){
		this.webSocketRouterProvider = webSocketRouterProvider;
	}
	
	@Inject
	public void setWebSocketTransportProvider(Provider<WebSocketTransport> webSocketTransportProvider){
		this.webSocketTransportProvider = webSocketTransportProvider;
	}
	
	@Override
	public void attachListener(IEndPointListener listener) {
		eventDispatcher.registerListener(listener);
	}

	@Override
	public void detachListener(IEndPointListener listener) {
		eventDispatcher.deregisterListener(listener);
	}
	
	/***
	 * @see IEndPointListener#onEvent(EPEvent)
	 */
	@Override
	public void onEvent(EPEvent event) {
		// only disconnection is of interest here
		if(event instanceof EPDisconnectedEvent){
			ServerEndPoint endPoint = (ServerEndPoint)event.getEndpoint();
			log.info("ServerEndPoint with Id {} disconnected and removed from AuthService", endPoint.getId());
			eps.remove(endPoint.getId());
		}
		
	}

	
	
	@Override
	public IMessageGroupProcessor getProcessor() {
		return processor;
	}
	
	
	// authentication fail
	private void authFailed(IEndPoint endPoint,String reply){
		EPEvent event = new AuthFailed(endPoint);
		EndPoint ep = (EndPoint)endPoint;
		GeneralResponse gr = new GeneralResponse();
		gr.setMessage(reply);
		gr.setStatus(1);
		ep.send(new MessageWrapper(gr, this.authGroup.GENERAL_RESPONSE),(future)->{
			eventDispatcher.dispatchEvent(event); 
		});

	}
	
	void authFailed(IEndPoint endPoint){
		this.authFailed(endPoint, "Authentication Failed!!!");
	}
	
	// authentication successful.
	// For WebSocket auth content, upgrade to WebSocket.
	void authSuccessful(IEndPoint endPoint, AuthContent content,AccessRequest ar){
		EPEvent event = new AuthSuccessful(endPoint, content,content.getFeedScope(),ar.getUsername());
		EndPoint ep = (EndPoint)endPoint;
		GeneralResponse gr = new GeneralResponse();
		gr.setMessage("Authentication successful!!!");
		gr.setStatus(0);
		
		MessageWrapper wrapper = null;
		
		if(content instanceof WSAuthContent && ((WSAuthContent)content).isWsUpgrade()){
			wrapper=new HttpMessageWrapper("", authGroup.STRING)
					.status(101)
					.withHeader("Upgrade", "websocket")
					.withHeader("Connection", "Upgrade")
					.withHeader("Sec-WebSocket-Accept", ((WSAuthContent)content).getWebsocketAccept());
		}else wrapper=new MessageWrapper(gr, authGroup.GENERAL_RESPONSE);
		
		ep.send(wrapper,(future)->{ 
			//changeCoreComponent for WS:
			if(content instanceof WSAuthContent){
				ep.changeCoreComponent(webSocketTransportProvider.get());	
				ep.changeCoreComponent(webSocketRouterProvider.get());
			}
			eventDispatcher.dispatchEvent(event);
		});
	}
	

	
	/**
	 * Entry point of authentication.
	 * @param endPoint
	 * @param content
	 * @throws InterruptedException 
	 * @throws ExecutionException 
	 */
	void authenticate(IEndPoint endPoint,AuthContent content) throws ExecutionException, InterruptedException{
		// Configs are keyed by feed scope; a missing entry means the scope is unknown and the
		// client gets a failure reply.
		AuthEntryConfig config=this.sharedConfig.getAuthenticatorConfigs().get(content.getFeedScope());
		
		log.debug("Starting auth with scope ["+content.getFeedScope()+"], ["+config+"]");
		
		if(config==null){
			authFailed(endPoint,"Token is from an unknown scope");
			log.debug("Unable to auth "+endPoint.getIdentifier()+": Token is from an unknown scope");
			return;
		}
		
		AuthRequestBuilder builder = new AuthRequestBuilder(this.crypto, config, content);
		
		AccessManager am=amFactory.getAM(config.getAccessManagerName());
		
		AccessRequest ar;
		
		try {
			ar=builder.build(am);
		} catch (Exception e) {
			log.error("Exception while building access request!", e);
			authFailed(endPoint,"Internal error! Access request corrupted.");
			log.debug("Unable to auth "+endPoint.getIdentifier()+": Internal error! Access request corrupted.");
			return;
		}
		
		// Blocks the calling thread until the access manager answers. A null access request counts
		// as not logged in and ends in the default failure message.
		boolean isUserLoggedIn = ar!=null && am.isLoggedIn(ar).toCompletableFuture().get();
		
		if(isUserLoggedIn){
			// Also blocks; a null session is reported as an internal error.
			AsyncSessionAccessor sa=am.getLoginSession(ar).toCompletableFuture().get();
				
			if(sa==null){
				authFailed(endPoint,"Internal error! Cannot obtain session.");
				log.debug("Unable to auth "+endPoint.getIdentifier()+": Internal error! Cannot obtain session.");
				return;
			}
				
			// The session key is the config's ticket pattern formatted with the client id, e.g.
			// pattern "t:%s" with client id "c1" reads key "t:c1".
			CompletionStage<String> ticketFuture = sa.read(String.format(config.getTicketPattern(), content.getClientId()));
			
			// Runs on whichever thread completes the read. A read error, a missing ticket or a
			// different ticket each lead to a failure reply.
			ticketFuture.whenComplete((storedTicket,error)->{
				if(error!=null){
					authFailed(endPoint,"Unable to retrieve ticket from session store: "+error);
					log.debug("Unable to auth "+endPoint.getIdentifier()+": Unable to retrieve ticket from session store");
				}
				else if(storedTicket!=null && storedTicket.equals(content.getTicket())){ 
					// Endpoint data is set before the reply, so it is already present when the
					// AuthSuccessful event is dispatched.
					ServerEndPoint serverEndPoint = (ServerEndPoint)endPoint;
					serverEndPoint.setData(EPF_ACCESS_REQUEST, ar);
					serverEndPoint.setData(EPF_USERNAME, ar.getUsername());
					serverEndPoint.setData(EPF_SCOPE, content.getFeedScope());
					
					authSuccessful(endPoint,content,ar);
					eps.put(((ServerEndPoint)endPoint).getId(), new AuthWrapper((ServerEndPoint)endPoint, content, sa));
					// A client that disconnected while its ticket was read is not kept: its removal may
					// have run first.
					if(!endPoint.isConnected())
						eps.remove(((ServerEndPoint)endPoint).getId());
				}
				else{
					authFailed(endPoint,"Ticket not matched!");
					log.debug("Unable to auth "+endPoint.getPeerIp()+":"+endPoint.getPeerPort()+": Ticket not matched! "+content);
				}
			});
				
				
		}
		else{
			authFailed(endPoint);
			log.debug("Unable to auth "+endPoint.getPeerIp()+":"+endPoint.getPeerPort()+": User not logged in.");
		}
	}
	
	
	/**
	 * Only ServerEndPoints can be authenticated. The answer stays true until a disconnect event or
	 * an expiry check removes the entry.
	 */
	public boolean isAuthenticated(IEndPoint ep) {
		if(!(ep instanceof ServerEndPoint)){
			return false;
		}
		ServerEndPoint e = (ServerEndPoint)ep;
		if (eps.get(e.getId()) != null) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * With no eps entry, this logs and returns without replying; with an unknown scope, it returns
	 * silently. It reads the session key built from the clientId argument, not from the stored
	 * content. On a match, the content's ticket is replaced, so later check rounds compare against
	 * the new ticket. A failed read completes gr exceptionally, so no reply is sent.
	 */
	public void renewTicket(ServerEndPoint ep, String clientId, String newTicket) {
		
		AuthWrapper w = eps.get(ep.getId());
		if (w == null) {
			log.error("AuthWrapper not found for {}: {}", ep.getId(), ep.getIdentifier());
			return;
		}
		
		AuthEntryConfig config = this.sharedConfig.getAuthenticatorConfigs().get(w.content.getFeedScope());
		if(config==null){
			return;
		}
		CompletionStage<GeneralResponse> gr;
		// A duplicate is rejected with status 1 without reading the session.
		if (newTicket.equals(w.content.getTicket())) { // renewed ticket is the same as the current one
			gr = CompletableFuture.completedFuture(new GeneralResponse("Ticket Renew Failed! New ticket duplicate with old ticket!", 1));
		} else {
			CompletionStage<String> ticketFuture = w.sa.read(String.format(config.getTicketPattern(), clientId));
			gr = ticketFuture.thenApply(storedTicket -> {
				if(storedTicket!=null && storedTicket.equals(newTicket)){
					w.content.setTicket(newTicket);
					return new GeneralResponse("Ticket Renewed Successfully!", 0);
				} else
					log.debug("Ticket renew failed for {}", clientId);
					return new GeneralResponse("Ticket Renew Failed! New ticket isn't found in user session!", 1);
			});
		}
		
		gr.thenAccept(response -> 
			w.ep.send(new MessageWrapper(response, authGroup.GENERAL_RESPONSE))
		);
	}
	
	
	@Override
	public void run() {
		// Starts one check per entry present while streaming; entries added meanwhile may or may
		// not be included in this round.
		List<CompletionStage<AuthWrapper>> notificationFutures = eps.values().stream().map(this::validateEndpoint).collect(Collectors.toList());
		
		// The zero-length array only supplies the element type; toArray allocates one of the right
		// size.
		CompletableFuture<?>[] arr = new CompletableFuture<?>[0];
		arr = notificationFutures.toArray(arr);
		// The next round is scheduled only after every check has finished, so rounds never
		// overlap. With no endpoints, allOf completes at once and the next round is still
		// scheduled. If any check completes exceptionally, allOf does too, and the next round is
		// scheduled all the same.
		CompletableFuture.allOf(arr).whenComplete((x, err) -> // all checks done, schedule the next round
			ses.schedule(this, this.sharedConfig.getTicketCheckingInterval(), TimeUnit.MILLISECONDS)
		);
	}

	
	/**
	 * An expired entry is removed before the notice is sent, so isAuthenticated already returns
	 * false while the expiry message is in flight.
	 */
	CompletableFuture<AuthWrapper> validateEndpoint(AuthWrapper endpointInfo){
		return checkTicket(endpointInfo).thenCompose(wrapper->{
			if(isEndpointExpired(wrapper)){
				eps.remove(wrapper.ep.getId());
				return notifyTicketExpiry(wrapper);
			}
			return CompletableFuture.completedFuture(endpointInfo);
		});
	}
	
	/**
	 * Status 2 denotes expiry. The returned future completes only after the send callback has
	 * dispatched TicketExpired, which makes the round wait for every notice.
	 */
	CompletableFuture<AuthWrapper> notifyTicketExpiry(AuthWrapper endpointInfo){
		log.info("Client with id {} has ticket {} expired", endpointInfo.content.getClientId(), endpointInfo.content.getTicket());
		CompletableFuture<AuthWrapper> msgFuture = new CompletableFuture<>(); // completes once the message is sent
		endpointInfo.ep.send(new MessageWrapper(new GeneralResponse("Ticket Expired!", 2), this.authGroup.GENERAL_RESPONSE), (future) -> {
			eventDispatcher.dispatchEvent(new TicketExpired(endpointInfo.ep, endpointInfo.content.getTicket()));
			msgFuture.complete(endpointInfo);
		});
		return msgFuture;
	}

	
	/**
	 * With an unknown scope, the entry counts as one more mismatch without a session read, and
	 * prevTicket keeps its old value. Otherwise prevTicket is set to whatever the read returned,
	 * including null.
	 */
	CompletableFuture<AuthWrapper> checkTicket(AuthWrapper endpointInfo){
		AuthEntryConfig config=this.sharedConfig.getAuthenticatorConfigs().get(endpointInfo.content.getFeedScope());
		if(config==null){
			endpointInfo.numInvalid++;
			return CompletableFuture.completedFuture(endpointInfo);
		}

		String clientId = endpointInfo.content.getClientId();
		AsyncSessionAccessor sa = endpointInfo.sa;
		@SuppressWarnings("unchecked")
		CompletableFuture<String> ticketFuture = (CompletableFuture<String>) sa.read(String.format(config.getTicketPattern(), clientId));
		
		
		return ticketFuture.thenApply( storedTicket -> {
			if(storedTicket!=null && storedTicket.equals(endpointInfo.content.getTicket())){
				endpointInfo.numInvalid = 0;
			}
			else{
				endpointInfo.numInvalid++;
			}
			endpointInfo.prevTicket = storedTicket;
			return endpointInfo;
		});
	}
	
	// expired when the stored ticket is gone or has mismatched at least twice in a row
	boolean isEndpointExpired(AuthWrapper endpointInfo){
		// Trace: round one reads a different ticket, so numInvalid becomes 1 and the entry is
		// kept; round two still differs, so it becomes 2 and the entry expires. A match in between
		// resets the count to 0. A null read expires the entry at once. Because prevTicket starts
		// null, an unknown scope on the first check also expires it.
		return (endpointInfo.prevTicket == null || endpointInfo.numInvalid >= 2);
	}
	
	
	
	/**
	 * Per-endpoint tracking state. prevTicket holds the last ticket read from the session and
	 * numInvalid the run of consecutive mismatches; both are updated only by checkTicket, while
	 * renewTicket may replace the ticket in content.
	 */
	private static class AuthWrapper{
		public ServerEndPoint ep;
		public AuthContent content;
		public AsyncSessionAccessor sa;
		public String prevTicket;
		public int numInvalid;

		public AuthWrapper(ServerEndPoint ep, AuthContent content, AsyncSessionAccessor sa){
			this.ep = ep;
			this.content = content;
			this.sa = sa;
			this.numInvalid = 0;
		}
	}


}
