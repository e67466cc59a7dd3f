/*
 * Connects endpoint events to the profile cache and answers stream registry queries from it.
 * onEvent hands each event it handles to the shared stream registry executor. Authentication adds
 * an endpoint and disconnection drops it. Registration or deregistration completion updates stream
 * states and sends the endpoint a response mapping each stream to success or failure. blockStream
 * runs a task on the same executor that marks a stream blocked, deregisters it from every consumer
 * and completes a future once every stop send has completed.
 */
package almerix.lib.delivery.module.streamregistry;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPDisconnectedEvent;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.events.IEPEventDispatcher;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.EndPoint;
import almerix.lib.delivery.module.ModuleUtility;
import almerix.lib.delivery.module.auth.event.AuthSuccessful;
import almerix.lib.delivery.module.streamregistry.event.StopStreamPublishingEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamDeRegistrationCompleteEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamRegistrationCompleteEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamRegistryEvent.StreamNegotiationStatus;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryMessageGroup;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class StreamRegistry implements IStreamRegistry {

    private static Logger log = LoggerFactory.getLogger(StreamRegistry.class);

    private IEPEventDispatcher eventDispatcher;
    private StreamRegistryGroupProcessor streamRegistryGroupProcessor;
    private ProfileCache profileCache;

    /**
     * Guice injects fields after the constructor runs, so this field must not be used in the
     * constructor. It supplies the message class used for every response.
     */
    @Inject
    private StreamRegistryMessageGroup streamRegistryMessageGroup;

    @Inject
    public StreamRegistry(StreamRegistryGroupProcessor streamRegistryGroupProcessor){
        this.streamRegistryGroupProcessor=streamRegistryGroupProcessor;
        eventDispatcher=this.streamRegistryGroupProcessor.getEventDispatcher();
        profileCache=this.streamRegistryGroupProcessor.getProfileCache();
    }



    @Override
    public void attachListener(IEndPointListener listener) {
        /*
         * Listeners of StreamRegistry will be notified of all the Stream Events.
         */
        eventDispatcher.registerListener(listener);
    }

    @Override
    public void detachListener(IEndPointListener listener) {
        eventDispatcher.deregisterListener(listener);
    }

    @Override
    public void onEvent(EPEvent event) {
    	// Every branch only submits work, so onEvent returns at once and cache updates happen on
    	// this executor instead of on the caller's thread. Event types not matched below are
    	// ignored.
    	final ScheduledExecutorService ex = StreamRegistryGroupProcessor.streamRegistryExecutor;
        if (event instanceof AuthSuccessful) {
        	ex.submit(() -> {
	            AuthSuccessful authSuccessEvent = (AuthSuccessful) event;
	            // A duplicate authentication makes saveUserState throw. The exception is logged
	            // here so that the executor task ends normally.
	            try {
	                profileCache.saveUserState(authSuccessEvent.getScope(), authSuccessEvent.getUsername(), event.getEndpoint());
	            } catch (RuntimeException e) {
	                log.error("Cannot save user state of {}", authSuccessEvent.getUsername(), e);
	            }
	            return;
        	});
        } else if (event instanceof EPDisconnectedEvent) {
        	ex.submit(() -> {
	            profileCache.dropUserState(event.getEndpoint());
	            return;
        	});
        } else if (event instanceof StreamRegistrationCompleteEvent) {
        	ex.submit(() -> {
	            final StreamRegistrationCompleteEvent strRegCompEvent = (StreamRegistrationCompleteEvent) event;
	            final Set<String> successfulStreams = strRegCompEvent.getStreamsWithStatus(StreamNegotiationStatus.SUCCESS);
	            final Map<String,Integer> streamsInResponse = new HashMap<>();
	            final Map<String,StreamNegotiationStatus> streamsInEvent = strRegCompEvent.getStreams();
	            final Byte messageGroup = strRegCompEvent.getMessageGroup();
	            
	            // Only SUCCESS streams change state. Failed streams are still reported in the
	            // response below, but they leave the cache untouched.
	            if (!ModuleUtility.isNullOrEmpty(successfulStreams)) {
	                profileCache.annotateStreamAsRegistered(event.getEndpoint(), strRegCompEvent.getMessageGroup(), successfulStreams);
	            }
	            // Statuses other than SUCCESS and FAIL are logged and dropped, so the response can
	            // list fewer streams than the event. For example, streams a SUCCESS, b FAIL and c
	            // with another status give a response that lists only a and b.
	            if(streamsInEvent!=null) {
		            for (String stream : streamsInEvent.keySet()) {
		                StreamNegotiationStatus status = streamsInEvent.get(stream);
		                if (status == StreamNegotiationStatus.SUCCESS) {
		                    streamsInResponse.put(stream, StreamRegistryResponse.SUCCESS);
		                }else if (status == StreamNegotiationStatus.FAIL) {
		                    streamsInResponse.put(stream, StreamRegistryResponse.FAIL);
		                }else {
		                	log.error("Cannot Convert Status {} of Stream {} in Event to Status in RegistraionResponse for group {}", status, stream, messageGroup);
		                }
		            }
	            }

	            // The response is built and sent even when the event carried no streams; in that
	            // case its map is empty.
	            final StreamRegistryResponse registrationResponse = new StreamRegistryResponse(messageGroup, streamsInResponse, StreamRegistryResponse.REGISTRATION_RESPONSE);
	            registrationResponse.setComment(strRegCompEvent.getComment());
	            final MessageWrapper mw = new MessageWrapper(registrationResponse, streamRegistryMessageGroup.classById((byte) 1));
	            _send(strRegCompEvent.getEndpoint(), mw);
	            return;
        	});
        } else if (event instanceof StreamDeRegistrationCompleteEvent) {
        	ex.submit(() -> {
	            final StreamDeRegistrationCompleteEvent strDeRegCompEvent = (StreamDeRegistrationCompleteEvent) event;
	            final Set<String> successfulStreams = strDeRegCompEvent.getStreamsWithStatus(StreamNegotiationStatus.SUCCESS);
	            final Map<String,Integer> streamsInResponse = new HashMap<>();
	            final Map<String,StreamNegotiationStatus> streamsInEvent = strDeRegCompEvent.getStreams();
	            final Byte messageGroup = strDeRegCompEvent.getMessageGroup();
	
	            // Mirrors the registration branch: successful streams are set to DEREGISTERED,
	            // which also ends any CONSUMED state, so they stop appearing in consumer lookups.
	            if (!ModuleUtility.isNullOrEmpty(successfulStreams)) {
	                profileCache.annotateStreamAsDeregistered(event.getEndpoint(), strDeRegCompEvent.getMessageGroup(), successfulStreams);
	            }
	            if(streamsInEvent!=null) {
	                for (String stream : streamsInEvent.keySet()) {
	                    StreamNegotiationStatus status = streamsInEvent.get(stream);
	                    if (status == StreamNegotiationStatus.SUCCESS) {
	                        streamsInResponse.put(stream, StreamRegistryResponse.SUCCESS);
	                    }else if (status == StreamNegotiationStatus.FAIL) {
	                        streamsInResponse.put(stream, StreamRegistryResponse.FAIL);
	                    }else {
	    	                	log.error("Cannot Convert Status {} of Stream {} in Event to Status in DeRegistraionResponse for group {}", status, stream, messageGroup);
	                    }
	                }
	            }

	            final StreamRegistryResponse deRegistrationResponse = new StreamRegistryResponse(messageGroup, streamsInResponse, StreamRegistryResponse.DEREGISTRATION_RESPONSE);
	            deRegistrationResponse.setComment(strDeRegCompEvent.getComment());
	            final MessageWrapper mw = new MessageWrapper(deRegistrationResponse, streamRegistryMessageGroup.classById((byte) 1));
	            _send(strDeRegCompEvent.getEndpoint(), mw);
	         });
        }
    }

    /**
     * Send failures are logged and swallowed, so one broken endpoint does not fail the executor
     * task.
     */
    private void _send(IEndPoint ep, MessageWrapper mw) {
        try {
            ep.send(mw);
        } catch (Exception e) {
            log.error("",e);
        }
    }


    @Override
    public Set<String> getConsumingStreams(byte group, IEndPoint ep) {
        return profileCache.getConsumingStreams(ep,group);
    }

    @Override
    public IMessageGroupProcessor getProcessor() {
        return streamRegistryGroupProcessor;
    }
    
    public StreamRegistryGroupProcessor getStreamRegistryGroupProcessor(){
    	return streamRegistryGroupProcessor;
    }

    @Override
    public Set<IEndPoint> getConsumingEndPoints(byte messageGroup, String stream) {
        return profileCache.getConsumingEndPoints(messageGroup, stream);
    }

    public StreamRegistryMessageGroup getStreamRegistryMessageGroup() {
        return streamRegistryMessageGroup;
    }

    public void setStreamRegistryMessageGroup(StreamRegistryMessageGroup streamRegistryMessageGroup) {
        this.streamRegistryMessageGroup = streamRegistryMessageGroup;
    }

    @Override
    public String getUserName(IEndPoint endpoint) {
        return profileCache.getUserid(endpoint);
    }
    
    /**
     * If the pair is already blocked, the returned future completes without extending the block or
     * resending stop messages.
     */
    @Override
	public CompletableFuture<Void> blockStream(long timeout, byte group, String streamName) {
		GroupStream gs = new GroupStream(group, streamName);
		BlockStreamTask bt = new BlockStreamTask(gs, timeout);
		// The future is returned before the task runs. Callers wait on it to know that the stop
		// messages have gone out.
		StreamRegistryGroupProcessor.streamRegistryExecutor.submit(bt);
		return bt.sendFinish;
	}
    
    // Blocks a stream and tells every consuming endpoint to stop; sendFinish completes once all stop messages are sent
    private class BlockStreamTask implements Runnable {
    	CompletableFuture<Void> sendFinish = new CompletableFuture<>();
    	GroupStream gs;
    	long timeout;
    	/**
    	 * Set only when there are consumers, starting at their count. Each completed send, and
    	 * each endpoint whose send never started, lowers it by one, and the future completes when
    	 * it reaches zero.
    	 */
    	AtomicInteger counter;
    	public BlockStreamTask(GroupStream gs, long timeout) {
    		this.gs = gs;
    		this.timeout = timeout;
    	}
    	@Override
    	public void run() {
    		if (StreamRegistry.this.profileCache.isStreamBlocked(gs)) {
    			sendFinish.complete(null);
    			return;
    		}
			// Consumers are collected before the pair is blocked and before their states change,
			// because deregistering them below removes them from this lookup.
			Set<IEndPoint> epSet = StreamRegistry.this.profileCache.getConsumingEndPoints(gs.getGroup(), gs.getStream());
			StreamRegistry.this.profileCache.blockStream(gs, timeout, StreamRegistryGroupProcessor.streamRegistryExecutor);
			if (epSet.isEmpty()) {
				sendFinish.complete(null);
			} else {
				// Example: three consumers start the counter at 3. If one cast fails, the catch
				// drops it to 2, and the two send listeners bring it to 0 and complete the future.
				counter = new AtomicInteger(epSet.size());
				for(IEndPoint ep : epSet) {
					boolean sent = false;
					try {
						final HashMap<String, Integer> stopStreams = new HashMap<>();
						stopStreams.put(gs.getStream(), StreamRegistryResponse.SUCCESS);
						// The cast to EndPoint below reaches the send overload that takes a
						// ChannelFutureListener. An endpoint of another IEndPoint type fails at
						// that cast before anything is sent.
						StreamRegistryResponse stopConsumption = new StreamRegistryResponse(gs.getGroup(), stopStreams, StreamRegistryResponse.STOP_CONSUMPTION);
						((EndPoint)ep).send(new MessageWrapper(stopConsumption, streamRegistryMessageGroup.STREAMREGISTRY_RESPONSE), new ChannelFutureListener() {
							@Override
							public void operationComplete(ChannelFuture future) throws Exception {
								// Netty calls this when the write completes, whether it succeeded,
								// failed or was cancelled, so a failed write still counts down.
								int count = counter.decrementAndGet();
								if(count == 0) {
									sendFinish.complete(null);
								}
							}
						});
						// From here on, the listener owns this endpoint's count, so a later
						// failure in the cache update or the event dispatch must not decrement it
						// again.
						sent = true;
						final Set<String> streams = new HashSet<>();
						streams.add(gs.getStream());
						// Marks the stream DEREGISTERED for this endpoint so it is no longer
						// returned as a consumer. Then a StopStreamPublishingEvent reporting
						// SUCCESS notifies the listeners attached through attachListener.
						StreamRegistry.this.profileCache.annotateStreamAsDeregistered(ep, gs.getGroup(), streams);
						final StopStreamPublishingEvent stopEvent = new StopStreamPublishingEvent(ep, gs.getGroup());
						final HashMap<String, StreamNegotiationStatus> streamMap = new HashMap<>();
						streamMap.put(gs.getStream(), StreamNegotiationStatus.SUCCESS);
						stopEvent.setStreams(streamMap);
						StreamRegistry.this.eventDispatcher.dispatchEvent(stopEvent);
					} catch(Exception e) {
						log.error("Error while blocking Stream", e);
						// A failed cast or send leaves no listener to count this endpoint, so it is counted here.
						if(!sent && counter.decrementAndGet() == 0) {
							sendFinish.complete(null);
						}
					}
				}
			}
    	}
    }
}
