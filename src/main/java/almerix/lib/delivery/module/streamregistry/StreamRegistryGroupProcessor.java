/*
 * Handles stream registry requests from endpoints. Each incoming message is queued on one shared
 * single-threaded executor, then routed by request type to registration, consumption or
 * deregistration handling. Each handler first checks the message group and stream list. It then
 * asks the profile cache about the user, the scope and each stream's state. It answers the
 * endpoint with a StreamRegistryResponse where the code calls for it, and hands registration,
 * publishing or deregistration events to the event dispatcher. Because the executor is static with
 * one thread, messages from every instance of this class run one at a time, in submission order.
 */
package almerix.lib.delivery.module.streamregistry;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.events.IEPEventDispatcher;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.module.ModuleUtility;
import almerix.lib.delivery.module.streamregistry.event.StartStreamPublishingEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamDeRegistrationEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamRegistrationEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamRegistryEvent;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryMessageGroup;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryRequest;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryResponse;
import almerix.lib.streamfinder.User;
import almerix.service.delivery.ScopePersist;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamRegistryGroupProcessor implements IMessageGroupProcessor{
	private static Logger log = LoggerFactory.getLogger(StreamRegistryGroupProcessor.class);

	@Inject
	private StreamRegistryMessageGroup streamRegistryMessageGroup;
	@Inject
	private ProfileCache profileCache ;

	@Inject
	private IEPEventDispatcher eventDispatcher ;

    ScopePersist scopeToPersist ;

    StreamRegistryConfig config ;

    /**
     * Static, with a single thread, so it is shared by all instances and never runs two messages
     * at once.
     */
    static final ScheduledExecutorService streamRegistryExecutor = Executors.newSingleThreadScheduledExecutor(ModuleUtility.getNamedThreadFactory("delivery-streamregistry-executor-%d"));

    /**
     * Each call to process overwrites this with the Future of the newest submitted task, so it
     * never refers to earlier tasks.
     */
    Future<?> lastRunTask;
    
	@Override
	public void onRegistered(IEndPoint endpoint) {
		log.trace("StreaRegistryGroupProcessor is registered to endpoint {}", endpoint.getIdentifier());	
	}

	@Override
	public void onDeregistered(IEndPoint endpoint) {
		log.trace("StreaRegistryGroupProcessor is deregistered to endpoint {}", endpoint.getIdentifier());		
	}

	@Override
	public IMessageGroup messageGroup() {
		return streamRegistryMessageGroup;
	}

	@Override
	public void process(final MessageWrapper mw) {
	    // Returns at once and does the work later on the executor thread. An exception thrown by
	    // processMessage is caught in the returned Future and does not reach the caller.
	    lastRunTask = streamRegistryExecutor.submit(new Runnable() {
            
            @Override
            public void run() {
                processMessage(mw);                
            }
        });        
	}
	
	/**
	 * Being public, this can also be called directly, and then it runs on the caller's thread,
	 * outside the executor's ordering. Null wrappers and null payloads are only logged, because
	 * there is no message to answer.
	 */
	public void processMessage(MessageWrapper mw){
		if(mw == null) {
			log.error("Received null MessageWrapper.");
			return;
		}
		
		if(mw.msg() == null) {
			log.error("Received null Raw Message.");
			return;
		}
		
		// Any payload that is not a StreamRegistryRequest gets a general response with no group
		// and no streams.
		if (mw.msg() instanceof StreamRegistryRequest ){
			StreamRegistryRequest request = (StreamRegistryRequest) mw.msg();
			// request types: 0 registration, 1 consumption, 2 deregistration
			if(request.getRequestType() == StreamRegistryRequest.REGISTRATION_REQUEST){
				_processStreamRegistrationRequestMessage(mw.getEndpoint(),request);
			}
			else if(request.getRequestType() == StreamRegistryRequest.CONSUMPTION_REQUEST){
				_processStreamConsumptionRequestMessage(mw.getEndpoint(),request);
			}
			else if(request.getRequestType() == StreamRegistryRequest.DEREGISTRATION_REQUEST){
				_processStreamDeRegistrationRequestMessage(mw.getEndpoint(),request);
			}
			else{
				// A request type outside the three known constants is logged with the cached user
				// id and answered with a general response.
				log.error("Received non compliant Request message format for user {} from EndPoint {} ", 
						profileCache.getUserid(mw.getEndpoint()), mw.getEndpoint().getIdentifier());
				_sendResponse(StreamRegistryResponse.GENERAL_RESPONSE, mw.getEndpoint(), null, null,"Non compliant RegistryRequest");
			}
		}
		else {
			log.error("Received non compliant message format for user {} from EndPoint {} ", 
					profileCache.getUserid(mw.getEndpoint()), mw.getEndpoint().getIdentifier());
			_sendResponse(StreamRegistryResponse.GENERAL_RESPONSE, mw.getEndpoint(), null, null,"Non compliant message object");
		}
	}
	
	/**
	 * Setter injection. Registration handling dereferences scopeToPersist, so it must be set
	 * before any registration request is processed.
	 */
	@Inject
	public void setScopePersist(ScopePersist scopeToPersist){
	    this.scopeToPersist = scopeToPersist;
	}
	
	/**
	 * Checks which of the requested streams the user may access and sends a StreamRegistrationEvent
	 * for them to the EPEventDispatcher.
	 * @param ep
	 * @param request
	 */
	private void _processStreamRegistrationRequestMessage(IEndPoint ep, StreamRegistryRequest request){
		
		// Each check below answers with a FAIL response for the whole request and returns before
		// any later step or any event dispatch.
		if(request.getMessageGroup() == null || "".equals(request.getMessageGroup())){
			_sendResponse(StreamRegistryResponse.REGISTRATION_RESPONSE, ep, request.getMessageGroup(), request.getStreams(),
					StreamRegistryResponse.FAIL, "Requested MessageGroup is not valid");
			return;
		}
		if(request.getStreams() == null || request.getStreams().isEmpty() ){
			_sendResponse(StreamRegistryResponse.REGISTRATION_RESPONSE, ep, request.getMessageGroup(), request.getStreams(), 
					StreamRegistryResponse.FAIL,"Requested Streams are not valid");
			return;
		}
		
		// The user id and the scope both come from the profile cache for this endpoint. Either one
		// missing is reported as an internal error.
		String userId = profileCache.getUserid(ep);
		if( userId == null){
			log.error("FATAL error. EndPoint is not present in profile cache.");
			_sendResponse(StreamRegistryResponse.REGISTRATION_RESPONSE, ep, request.getMessageGroup(), request.getStreams(),
					StreamRegistryResponse.FAIL,"InternalError");    
			return;
		}
		final String scope = profileCache.getScopeOf(ep);
		
		if( scope == null){
			log.error("FATAL error. EndPoint is not present in profile cache.");
            _sendResponse(StreamRegistryResponse.REGISTRATION_RESPONSE, ep, request.getMessageGroup(), request.getStreams(),
                    StreamRegistryResponse.FAIL,"InternalError");    
            return;
		}
		
		// The scope is mapped to a name that is used to look up the user holding the stream
		// permissions.
		final String puName = scopeToPersist.get(scope);
		
        // first check if user can access to the stream
		final User user  = profileCache.findFeedUserByName(puName,userId);
		if(user == null){
		    log.error("FATAL error. No User in UserRepository  for userId {} ",userId);
            _sendResponse(StreamRegistryResponse.REGISTRATION_RESPONSE, ep, request.getMessageGroup(), request.getStreams(),
                    StreamRegistryResponse.FAIL,"InternalError identifying your profile.");
		    return;
		}
		Byte group = request.getMessageGroup();
        Set<String> registeredStreams = new HashSet<>();
        Map<String,StreamRegistryEvent.StreamNegotiationStatus> streamMap = new HashMap<String,StreamRegistryEvent.StreamNegotiationStatus>();
		// A stream is accepted only if the user can access it in this group and the group/stream
		// pair is not blocked. For example, streams a and b, with b blocked, give streamMap {a:
		// PENDING, b: FAIL} and registeredStreams {a}.
		for(String stream : request.getStreams()){
			if(user.canAccess(group, stream) && !profileCache.isStreamBlocked(new GroupStream(group,stream))){
				log.info("UserRepo indicated that user {} can access Group {} , Stream {} " ,userId,group,stream);
				registeredStreams.add(stream);
				streamMap.put(stream, StreamRegistryEvent.StreamNegotiationStatus.PENDING);
			}
			else{
                streamMap.put(stream, StreamRegistryEvent.StreamNegotiationStatus.FAIL);
			}
		}
        // If no stream passes, the endpoint gets one FAIL response listing every requested stream,
        // and no event is sent. If at least one passes, no response is sent here, and the outcome
        // is carried only by the event.
        if (registeredStreams.isEmpty()) {
			_sendResponse(StreamRegistryResponse.REGISTRATION_RESPONSE, ep, group, request.getStreams(),
					StreamRegistryResponse.FAIL, "None of the requested streams can be successfully registered. Please check your Stream permissions");
			return;
		}
		// The event holds every requested stream with its status, including the FAIL ones, plus
		// the scope and the looked-up user.
		StreamRegistrationEvent streamRegistrationEvent = new StreamRegistrationEvent(ep, group,scope);
		streamRegistrationEvent.setStreams(streamMap);
		streamRegistrationEvent.setUser(user);
		eventDispatcher.dispatchEvent(streamRegistrationEvent);
	}

	/**
	 * Answers the consumption request for the registered streams and sends a StartStreamPublishingEvent
	 * for them to the EPEventDispatcher.
	 * @param ep
	 * @param request
	 */
	private void _processStreamConsumptionRequestMessage(IEndPoint ep, StreamRegistryRequest request){
		
		if(request.getMessageGroup() == null || "".equals(request.getMessageGroup())){
			_sendResponse(StreamRegistryResponse.CONSUMPTION_RESPONSE, ep, request.getMessageGroup(), request.getStreams(),
					StreamRegistryResponse.FAIL, "Requested Consumption MessageGroup is not valid");
			return;
		}
		if(request.getStreams() == null || request.getStreams().isEmpty() ){
			_sendResponse(StreamRegistryResponse.CONSUMPTION_RESPONSE, ep, request.getMessageGroup(), request.getStreams(),
					StreamRegistryResponse.FAIL,"Requested Consumption Streams are not valid");
			return;
		}
		
        Byte group = request.getMessageGroup();
        HashSet<String> consumptionAllowedStreams = new HashSet<String>();
        
        Map<String,StreamRegistryEvent.StreamNegotiationStatus> eventStreamMap = new HashMap<String,StreamRegistryEvent.StreamNegotiationStatus>();
        
        Map<String,Integer> responseStreamMap = new HashMap<String ,Integer>();
        // Only streams that the profile cache reports as registered for this endpoint and group
        // may be consumed. For example, with a registered and b not, the response map is {a:
        // SUCCESS, b: FAIL}.
        for (String stream : request.getStreams()) {
            if (profileCache.isRegistered(ep, group, stream)) {
				consumptionAllowedStreams.add(stream);
	            eventStreamMap.put(stream, StreamRegistryEvent.StreamNegotiationStatus.SUCCESS);
	            responseStreamMap.put(stream, StreamRegistryResponse.SUCCESS);
			}
			else{
				// we are informing user that his consume request is rejected for a particular stream. So he needs to re register for this stream to 
				// be able to consume again.
	            eventStreamMap.put(stream, StreamRegistryEvent.StreamNegotiationStatus.FAIL);
	            responseStreamMap.put(stream, StreamRegistryResponse.FAIL);
			}
		}
		
		// When none are registered, one FAIL response is sent for all requested streams.
		if(consumptionAllowedStreams.isEmpty()){
			_sendResponse(StreamRegistryResponse.CONSUMPTION_RESPONSE, ep, group, request.getStreams(),
					StreamRegistryResponse.FAIL,"None of the Streams requested for consumption are registered. Please send registration message");
			
		}else {
			// When at least one stream is allowed, the per-stream code map is sent instead, so a
			// mixed result reports each stream separately. The comment is null.
			_sendResponse(StreamRegistryResponse.CONSUMPTION_RESPONSE, ep, group, responseStreamMap,
                null);	        
		}

		// The publishing event and the consumed annotation happen only after the response has been
		// sent. The event map still includes the FAIL streams, but only the allowed streams are
		// marked as consumed.
		if(!consumptionAllowedStreams.isEmpty()){
			StartStreamPublishingEvent streamPublishingEvent = new StartStreamPublishingEvent(ep,group);
			streamPublishingEvent.setStreams(eventStreamMap);    
			eventDispatcher.dispatchEvent(streamPublishingEvent);
			profileCache.annotateStreamAsConsumed(ep, group, consumptionAllowedStreams);
		}
	}
	
	/**
	 * Sends a StreamDeRegistrationEvent for the registered streams to the EPEventDispatcher.
	 * @param endpoint
	 * @param request
	 */
	private void _processStreamDeRegistrationRequestMessage(IEndPoint endpoint, StreamRegistryRequest request){
		
		if(request.getMessageGroup() == null || "".equals(request.getMessageGroup())){
			_sendResponse(StreamRegistryResponse.DEREGISTRATION_RESPONSE, endpoint, request.getMessageGroup(), request.getStreams(),
					StreamRegistryResponse.FAIL, "Requested MessageGroup is not valid");
			return;
		}
		if(request.getStreams() == null || request.getStreams().isEmpty() ){
			_sendResponse(StreamRegistryResponse.DEREGISTRATION_RESPONSE, endpoint, request.getMessageGroup(), request.getStreams(),
					StreamRegistryResponse.FAIL, "Requested Streams are not valid");
			return;
		}
		
		Set<String> registeredStreams = new HashSet<String>();

        Map<String,StreamRegistryEvent.StreamNegotiationStatus> streamMap = new HashMap<String,StreamRegistryEvent.StreamNegotiationStatus>();
		
		// Registered streams are marked PENDING until deregistration completes. Streams that are
		// already unregistered count as SUCCESS at once.
		for(String stream : request.getStreams()){
			if (profileCache.isRegistered(endpoint, request.getMessageGroup(), stream)) {
				registeredStreams.add(stream);
				streamMap.put(stream, StreamRegistryEvent.StreamNegotiationStatus.PENDING);
			}
            else{
                // already not registered
                streamMap.put(stream, StreamRegistryEvent.StreamNegotiationStatus.SUCCESS);
            }
		}
		
		// When nothing was registered, the request counts as a success and no event is dispatched.
		if (registeredStreams.isEmpty()) {
			_sendResponse(StreamRegistryResponse.DEREGISTRATION_RESPONSE, endpoint, request.getMessageGroup(), request.getStreams(),
					StreamRegistryResponse.SUCCESS, "Requested Streams are not registered previously");
			return;
		}else{
		    // The event holds both the PENDING and the SUCCESS streams.
		    StreamDeRegistrationEvent streamDeRegistrationEvent  = new StreamDeRegistrationEvent(endpoint, request.getMessageGroup());
		    streamDeRegistrationEvent.setStreams(streamMap);
            eventDispatcher.dispatchEvent(streamDeRegistrationEvent);
		}
	}

	/**
	 * Builds the response with no map, then gives every stream in the set the same successCode. A
	 * failure while sending is only logged and never reaches the handler.
	 */
	private void _sendResponse(int responseType, IEndPoint ep,Byte messageGroup, Set<String> streamSet, int successCode, String comment) {
		StreamRegistryResponse response = new StreamRegistryResponse(messageGroup, null, responseType);
		response.setStreams(streamSet, successCode );
		response.setComment(comment);
		MessageWrapper returnObj = new MessageWrapper(response,streamRegistryMessageGroup.classById((byte) 1));
		try {
			ep.send(returnObj);
		} catch (Exception e) {
			log.error("",e);
		}
	}
	
	/**
	 * Variant in which the map already holds a separate code for each stream. As above, send
	 * errors are logged and swallowed.
	 */
	private void _sendResponse(int responseType, IEndPoint ep,Byte messageGroup, Map<String,Integer> streamMap, String comment){
		StreamRegistryResponse response = new StreamRegistryResponse(messageGroup, streamMap, responseType);
		response.setComment(comment);
		MessageWrapper returnObj = new MessageWrapper(response,streamRegistryMessageGroup.classById((byte) 1));
		try {
            ep.send(returnObj);
		} catch (Exception e) {
            log.error("",e);
		}
	}

	public IEPEventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	public void setEventDispatcher(IEPEventDispatcher eventDispatcher) {
		this.eventDispatcher = eventDispatcher;
	}

	public ProfileCache getProfileCache() {
		return profileCache;
	}

	public void setProfileCache(ProfileCache profileCache) {
		this.profileCache = profileCache;
	}


	public StreamRegistryMessageGroup getStreamRegistryMessageGroup() {
		return streamRegistryMessageGroup;
	}


	public void setStreamRegistryMessageGroup(
			StreamRegistryMessageGroup streamRegistryMessageGroup) {
		this.streamRegistryMessageGroup = streamRegistryMessageGroup;
	}
	
	@Inject
	public void setConfig(StreamRegistryConfig config) {
        this.config = config;
    }

}
