/*
 * Subscribes one scope's streams. It drives each stream source through connection, authentication,
 * registration, consumption and deregistration with remote endpoints. Endpoint events and auth and
 * stream-registry responses arrive through onEvent and the act* methods; these update StreamState
 * on sources held in activeSources and trigger the next request. The auth, discovery and
 * connection supervisors are started and stopped as a group. A replacement source for a stream is
 * parked in waitingSources until the current source is torn down, then promoted.
 * setEventDispatcher must be injected before any event is dispatched.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import almerix.lib.delivery.api.IClient;
import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointEventSource;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPConnectedEvent;
import almerix.lib.delivery.api.events.EPDisconnectedEvent;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.events.IEPEventDispatcher;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.module.ModuleUtility;
import almerix.lib.delivery.module.auth.messages.beans.GeneralResponse;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryResponse;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStopEvent;
import almerix.lib.streamfinder.SessionToken;
import almerix.lib.streamfinder.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScopedSubscriber implements ISubscriber, IEndPointListener, IEndPointEventSource {

    private static Logger log = LoggerFactory.getLogger(ScopedSubscriber.class);

    /**
     * Data processors keyed by message group; at most one per group, so a later attach for the
     * same group replaces the earlier one.
     */
    private Map<IMessageGroup, IMessageGroupProcessor> messageGroupProcessors = new HashMap<>();
    private SubscriberAuthGroupProcessor authGroupProcessor;
    private SubscriberStreamRegistryGroupProcessor streamRegistryGroupProcessor;

    /**
     * Registration responses that arrived before a data processor for their group was attached,
     * keyed by group id; completing a future replays its response.
     */
    private Map<Byte, List<CompletableFuture<Void>>> streamRegistrationFutures;

    private ConnectionSupervisor connectionSupervisor;
    private AuthenticationSupervisor authSupervisor;
    private DiscoverySupervisor discoverySupervisor;
    private ConnectionStrategy connectionStrategy;

    public static final String SUBSCRIBER_EXECUTOR = "SUBSCRIBER_EXECUTOR";
    private ScheduledExecutorService executorService;

    /**
     * activeSources and waitingSources are concurrent maps because they are read and changed from
     * endpoint events, responses and scheduled tasks. waitingSources holds at most one replacement
     * per stream while the current source is torn down.
     */
    private Map<StreamId, StreamSource> activeSources = new ConcurrentHashMap<>();
    private Map<StreamId, StreamSource> waitingSources = new ConcurrentHashMap<>();
    private SubscriberConfig subscriberConfig;
    /**
     * Guards every write to a source's streamState made through annotateStream.
     */
    private Object objectLock;
    private IEPEventDispatcher eventDispatcher;

    private final String scope;

    /**
     * Set once by stopConsuming and never cleared; startConsuming checks it.
     */
    private boolean isStopped;

    @AssistedInject
    public ScopedSubscriber(SubscriberAuthGroupProcessor authGroupProcessor,
                            SubscriberStreamRegistryGroupProcessor streamRegistryGroupProcessor, DiscoverySupervisorFactory discoverySupervisorFactory,
                            AuthenticationSupervisorFactory authSupervisorFactory, ConnectionSupervisor connectionSupervisor,
                            SubscriberConfig subscriberConfig, @Named(value = SUBSCRIBER_EXECUTOR) ScheduledExecutorService executorService) {
        // Delegates with a null scope, so the scoped config is looked up with a null key and
        // discovery is built without a scope.
        this(authGroupProcessor, streamRegistryGroupProcessor, discoverySupervisorFactory, authSupervisorFactory, connectionSupervisor, null, subscriberConfig, executorService);
    }

    @AssistedInject
    public ScopedSubscriber(SubscriberAuthGroupProcessor authGroupProcessor,
                            SubscriberStreamRegistryGroupProcessor streamRegistryGroupProcessor, DiscoverySupervisorFactory discoverySupervisorFactory,
                            AuthenticationSupervisorFactory authSupervisorFactory, ConnectionSupervisor connectionSupervisor,
                            @Assisted("scope") String scope, SubscriberConfig subscriberConfig, @Named(value = SUBSCRIBER_EXECUTOR) ScheduledExecutorService executorService) {
        this.authGroupProcessor = authGroupProcessor;
        // Each collaborator receives a back reference so its responses and callbacks land in this
        // subscriber's act* methods.
        this.authGroupProcessor.setSubscriber(this);


        this.streamRegistryGroupProcessor = streamRegistryGroupProcessor;
        this.streamRegistryGroupProcessor.setSubscriber(this);

        // The per-scope settings come from the shared config; the auth and discovery supervisors
        // are built from this entry.
        ScopedSubscriberConfig scopedConf = subscriberConfig.getScopes().get(scope);

        this.authSupervisor = authSupervisorFactory.create(scopedConf);
        this.authSupervisor.setSubscriber(this);

        // A named scope is passed on to discovery; the null-scope path uses the factory overload
        // without it.
        if (scope != null) {
            this.discoverySupervisor = discoverySupervisorFactory.create(scopedConf, scope);
        } else {
            this.discoverySupervisor = discoverySupervisorFactory.create(scopedConf);
        }
        this.discoverySupervisor.setSubscriber(this);

        this.connectionSupervisor = connectionSupervisor;
        this.connectionSupervisor.setSubscriber(this);

        // The default strategy; it can be replaced later through setConnectionStrategy.
        this.connectionStrategy = ConnectionStrategy.LEVEL_OPTIMISED_CONNECTION_STRATEGY;

        this.objectLock = new Object();
        this.scope = scope;

        this.subscriberConfig = subscriberConfig;
        // Concurrent because responses may add futures while attachMessageGroupProcessor completes
        // and removes them.
        this.streamRegistrationFutures = new ConcurrentHashMap<>();

        this.executorService = executorService;
    }

    @Override
    public void startConsuming() {
        // Once a subscriber has been terminated, it can't be restarted.
        if (isStopped) {
            throw new IllegalStateException("Cannot start a previously stopped subscriber");
        }
        // Auth starts first so a session token and ticket can be obtained before connections begin
        // authenticating in onEvent.
        authSupervisor.start();
        discoverySupervisor.start();
        connectionSupervisor.start();
    }

    @Override
    public void stopConsuming() {
        // The flag is set before the supervisors stop, so a later startConsuming call fails even
        // if stopping throws.
        isStopped = true;

        // Shutdown runs in the reverse of the start order: connections, then discovery, then auth.
        connectionSupervisor.stop();
        discoverySupervisor.stop();
        authSupervisor.stop();
    }

    /**
     * Collects the active sources hosted by the endpoint's service that still await registration;
     * used once the endpoint authenticates.
     */
    private Set<StreamSource> _getSourcesToBeRegistered(IEndPoint ep) {
        String serviceId = connectionSupervisor.getServiceId(ep);
        Set<StreamSource> sourcesToBeRegistered = new HashSet<>();
        for (StreamId streamId : activeSources.keySet()) {
            StreamSource streamSource = activeSources.get(streamId);
            if (streamSource.serviceId.equals(serviceId)) {
                if (streamSource.isWaitingToBeRegistered()) {
                    sourcesToBeRegistered.add(streamSource);
                }
            }
        }
        return sourcesToBeRegistered;
    }

    /**
     * Sets every active source of the endpoint's service to one state, for example WAITING after a
     * disconnect or a failed authentication.
     */
    private void _markSourcesAs(IEndPoint ep, StreamState streamState) {
        String serviceId = connectionSupervisor.getServiceId(ep);
        for (StreamSource streamSource : activeSources.values()) {
            if (streamSource.serviceId.equals(serviceId)) {
                annotateStream(streamSource, streamState);
            }
        }
    }

    private Set<StreamSource> _getAllSources(IEndPoint ep) {
        String serviceId = connectionSupervisor.getServiceId(ep);
        return _getAllSources(serviceId);
    }

    /**
     * Returns a new set, so callers may remove entries from activeSources while iterating it.
     */
    private Set<StreamSource> _getAllSources(String serviceId) {
        Set<StreamSource> returnSet = new HashSet<>();
        for (StreamSource streamSource : activeSources.values()) {
            if (streamSource.serviceId.equals(serviceId)) {
                returnSet.add(streamSource);
            }
        }
        return returnSet;
    }

    @Override
    public void attachMessageGroupProcessor(IMessageGroupProcessor m) {
        log.trace("Attaching MessageGroupProcessor {} for group {}", m.getClass(), m.messageGroup());
        // Any earlier processor for the same group is overwritten in the map.
        this.messageGroupProcessors.put(m.messageGroup(), m);
        Byte messageGroupId = m.messageGroup().id();
        // Completing each parked future runs its thenRun action on this thread, so the deferred
        // registration responses are processed before this method returns.
        if(streamRegistrationFutures.containsKey(messageGroupId)) {
            streamRegistrationFutures.get(messageGroupId).stream().forEach(completableFuture -> {
                completableFuture.complete(null);
            });
            streamRegistrationFutures.remove(messageGroupId);
        }
    }

    @Override
    public void detachMessageGroupProcessor(IMessageGroupProcessor m) {
        // The map entry is removed only if it is this very instance, so detaching a processor that
        // has since been replaced leaves the newer one in place.
        if (messageGroupProcessors.get(m.messageGroup()) == m) {
            log.trace("Detaching MessageGroupProcessor {} for group {}", m.getClass(), m.messageGroup());
            this.messageGroupProcessors.remove(m.messageGroup());
        }
        Byte messageGroupId = m.messageGroup().id();
        // Pending futures are dropped without being completed, so their deferred registration
        // responses are never processed.
        if(streamRegistrationFutures.containsKey(messageGroupId)){
            streamRegistrationFutures.remove(messageGroupId);
        }
    }

    /**
     * Returns true only when both a session token and a ticket are present.
     */
    protected boolean isTicketAvailable() {
        if (authSupervisor.getSessionToken()!=null && authSupervisor.getTicket()!=null) {
            return true;
        }
        return false;
    }

    /**
     * Example: stream X is CONSUMING on S1 and a source on S2 arrives. The S2 source is parked,
     * the S1 source is deregistered, and a timer is armed. When a dereg response or the timer
     * fires, cleanUpAbortedSources promotes S2.
     */
    public void connectAndConsumeSource(StreamSource availableSource) {
        StreamId streamId = availableSource.streamId;
        StreamSource usingSource = activeSources.get(streamId);

        if (usingSource != null) {
            // An inactive current source is simply overwritten and the new one is activated at
            // once.
            if (usingSource.streamState.isActive()) {
                // Parked before the deregistration is sent, so that a quick answer finds it.
                waitingSources.put(streamId, availableSource);
                // If a deregistration is already in flight, only the parked replacement changes;
                // no second request or timer is issued.
                if (usingSource.streamState != StreamState.DEREGISTERING) {
                    deActivateSource(usingSource);

                    // issue timeout token
                    executorService.schedule(() -> {
                        // if the timed out stream is still in deregistering mode, it means a response has not been received from the server
                        // we proceed as we would if we received an ok
                        if(usingSource.streamState == StreamState.DEREGISTERING) {
                            IClient client = connectionSupervisor.getClient(usingSource.serviceId);
                            IEndPoint endpoint = client.getEndPoint();
                            log.warn("Timeout waiting for deregistration response, proceeding to treat stream {}:{} as deregistered for {}", 
                                usingSource.group, usingSource.stream, endpoint.getIdentifier());
                            postStreamDeregistration(endpoint, usingSource);
                        }
                    }, SubscriberStreamRegistryGroupProcessor.DEREGISTRATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                }
            } else {
                activeSources.put(streamId, availableSource);
                activateSource(availableSource);
            }
        } else {
            // No source yet for this stream: it is recorded and activation begins.
            activeSources.put(streamId, availableSource);
            activateSource(availableSource);
        }
    }

    private void deActivateSource(StreamSource source) {
        log.info("Deactivating source: {}", source.uri);
        // An unregistered source has no server-side registration to undo. It is only flagged, and
        // a later response or auth outcome sees abortProtocol and cleans it up.
        if (!source.streamState.isRegistered()) {
            source.abortProtocol = true;
        } else {
            IClient client = connectionSupervisor.getClient(source.serviceId);
            // The state is set before the request goes out, so a fast response and the timeout
            // both find DEREGISTERING.
            annotateStream(source, StreamState.DEREGISTERING);
            streamRegistryGroupProcessor.deRegisterStream(client.getEndPoint(), source.streamId);
        }
    }

    /**
     * Deactivates the source currently in use for the given stream, if any
     *
     * @param streamId Stream to deactivate
     */
    void deActivateStream(StreamId streamId) {
        StreamSource usingSource = activeSources.get(streamId);
        if (usingSource != null) {
            this.deActivateSource(usingSource);
        }
    }

    private void activateSource(StreamSource source) {
        // WAITING is the fallback state. If the connection exists but is not yet authenticated,
        // the source stays WAITING until actOnAuthenticationResponse registers it.
        annotateStream(source, StreamState.WAITING);

        if (connectionSupervisor.hasActiveConnection(source.serviceId)) {
            ConnectionState connectionState = connectionSupervisor.getConnectionState(source.serviceId);

            if (ConnectionState.isAuthenticationDone(connectionState)) {

                annotateStream(source, StreamState.REGISTERING);

                IEndPoint ep = connectionSupervisor.getClient(source.serviceId).getEndPoint();
                streamRegistryGroupProcessor.registerStream(ep, source.streamId);
            }
        } else {
            // With no active connection, the supervisor connects to the source's service.
            // Registration then follows through onEvent and the authentication response.
            connectionSupervisor.connectToSource(source, this);
        }
    }


    protected void actOnAuthenticationResponse(IEndPoint endpoint, GeneralResponse response) {
        // Ticket renewal replies share this message type and are recognised only by their message
        // text; they are logged and change no state.
        if (response.getMessage().contains("Ticket Renew")) {
            this.actOnTicketResponse(endpoint, response);
            return;
        }

        log.info("Received Authentication Response {} {} from {}", response.getStatus(), response.getMessage(), endpoint.getIdentifier());

        // Status 0 means success. Any other value puts the client and its sources back to WAITING.
        if (response.getStatus() == 0) {

            connectionSupervisor.annotateClient(endpoint, ConnectionState.AUTHENTICATED);

            Set<StreamSource> sourcesToBeRegistered = _getSourcesToBeRegistered(endpoint);

            for (StreamSource streamSource : sourcesToBeRegistered) {
                annotateStream(streamSource, StreamState.REGISTERING);
                streamRegistryGroupProcessor.registerStream(endpoint, streamSource.streamId);
            }

            // The stream-registry processor is attached to the endpoint after the register
            // requests have been sent.
            endpoint.registerGroupProcessor(streamRegistryGroupProcessor.messageGroup(), streamRegistryGroupProcessor);

        } else {
            connectionSupervisor.annotateClient(endpoint, ConnectionState.WAITING);
            _markSourcesAs(endpoint, StreamState.WAITING);
        }

        // Runs on both outcomes, so sources flagged for abort while authenticating are cleaned up
        // either way.
        String serviceId = connectionSupervisor.getServiceId(endpoint);
        checkForAbortedSources(serviceId);
    }

    protected void actOnTicketResponse(IEndPoint endpoint, GeneralResponse response) {
        log.info("Received TicketRenew Response with status {},message {} from {} ", response.getStatus(), response.getMessage(), endpoint.getIdentifier());
    }


    /**
     * First attaches the endpoint's data processor for the response's group, so data for the
     * registered streams can be routed. Then it handles each stream's result.
     */
    protected void processRegistrationResponse(IEndPoint endpoint, StreamRegistryResponse response) {
        for (IMessageGroupProcessor messageGroupProcessor : messageGroupProcessors.values()) {
            if (messageGroupProcessor.messageGroup().id() == response.getMessageGroup().byteValue()) {
                endpoint.registerGroupProcessor(messageGroupProcessor.messageGroup(), messageGroupProcessor);
            }
        }

        if (!ModuleUtility.isNullOrEmpty(response.getStreams())) {
            for (String stream : response.getStreams().keySet()) {
                // The source is looked up by group and stream name in activeSources; a stream with
                // no active source yields null here.
                StreamSource source = _getCurrentSource(response.getMessageGroup(), stream);
                if (source.abortProtocol) {
                    // A source flagged while registering is torn down now instead of being
                    // consumed; this also promotes any parked replacement.
                    cleanUpAbortedSources(source);
                } else if (response.getStreams().get(stream) == StreamRegistryResponse.SUCCESS) {

                    log.info("Sending StreamConsumptionRequest for Group: {} Stream: {}", response.getMessageGroup(), stream);
                    annotateStream(source, StreamState.REGISTERED);
                    streamRegistryGroupProcessor.consumeStream(endpoint, source.streamId);
                    discoverySupervisor.markStreamContinued(source.streamId);

                    eventDispatcher.dispatchEvent(new ConsumptionStartEvent(endpoint, source.streamId, scope));

                } else {
                    log.info("StreamRegistrationResponse Failed for {} {}", response.getMessageGroup(), stream);
                    // A failed registration is retried after a fixed delay. The source's state is
                    // not changed here, so it keeps REGISTERING.
                    executorService.schedule(() -> {
                        streamRegistryGroupProcessor.registerStream(endpoint, source.streamId);
                    }, SubscriberStreamRegistryGroupProcessor.DELAY_BETWEEN_STREAM_REGISTRATION_MS, TimeUnit.MILLISECONDS);
                    discoverySupervisor.markStreamAsDiscontinued(source.streamId);
                    eventDispatcher.dispatchEvent(new ConsumptionErrorEvent(endpoint, source.streamId, scope));
                }
            }
        }
    }

    /**
     * Matches on the group's byte id rather than the group object, the same comparison
     * processRegistrationResponse uses.
     */
    protected boolean isGroupProcessorRegistered(Byte messageGroupId) {
        for (IMessageGroupProcessor messageGroupProcessor : messageGroupProcessors.values()) {
            if (messageGroupProcessor.messageGroup().id() == messageGroupId.byteValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches on response type: registration, consumption, deregistration, stop consumption, or
     * a general response that is only logged.
     */
    public void actOnStreamRegistryResponse(IEndPoint endpoint, StreamRegistryResponse response) {

        log.info("Received StreamRegistryResponse of type {} from {}", response.getResponseType(), endpoint.getIdentifier());
        if(response.getComment() != null) {
            log.info("Comment: {}", response.getComment());
        }

        log.info("StreamRegistryResponse belongs to Group: {} Streams: {}", response.getMessageGroup(), response.getStreams().toString());
        if (response.getResponseType() == StreamRegistryResponse.REGISTRATION_RESPONSE) {
            // If no data processor for this group is attached yet, the response is parked as a
            // future under the group id. attachMessageGroupProcessor replays it later, or
            // detachMessageGroupProcessor discards it.
            if(isGroupProcessorRegistered(response.getMessageGroup())) {
                this.processRegistrationResponse(endpoint, response);
            } else {
                CompletableFuture<Void> cf = new CompletableFuture<>();
                cf.thenRun(() -> {
                    this.processRegistrationResponse(endpoint, response);
                });
                List<CompletableFuture<Void>> futuresList = streamRegistrationFutures.computeIfAbsent(response.getMessageGroup(), msgGroupId -> {
                    return new ArrayList<CompletableFuture<Void>>();
                });
                futuresList.add(cf);
            }
        } else if (response.getResponseType() == StreamRegistryResponse.CONSUMPTION_RESPONSE) {
            if (!ModuleUtility.isNullOrEmpty(response.getStreams())) {
                for (String stream : response.getStreams().keySet()) {
                    StreamSource source = _getCurrentSource(response.getMessageGroup(), stream);

                    // An aborted source ignores the consumption result; its cleanup is left to the
                    // other paths that check abortProtocol.
                    if (source.abortProtocol) {
                        continue;
                    }
                    else if (response.getStreams().get(stream) == StreamRegistryResponse.SUCCESS) {
                        log.info("Consuming Group: {} Stream: {}", response.getMessageGroup(), stream);
                        annotateStream(source, StreamState.CONSUMING);
                    } else {
                        log.info("StreamConsumptionResponse Failed for {} {}",response.getMessageGroup(),stream);
                        // A failed consumption request is not retried here; the stream is marked
                        // DISCONTINUED and reported to discovery and listeners.
                        annotateStream(source, StreamState.DISCONTINUED);
                        discoverySupervisor.markStreamAsDiscontinued(source.streamId);
                        eventDispatcher.dispatchEvent(new ConsumptionErrorEvent(endpoint, source.streamId, scope));
                    }
                }
            }
        } else if (response.getResponseType() == StreamRegistryResponse.DEREGISTRATION_RESPONSE) {
            if (!ModuleUtility.isNullOrEmpty(response.getStreams())) {
                for (String stream : response.getStreams().keySet()) {
                    StreamSource source = _getCurrentSource(response.getMessageGroup(), stream);

                    // Failed deregistrations are only logged. The source stays DEREGISTERING until
                    // the timeout in connectAndConsumeSource completes it.
                    if (response.getStreams().get(stream) == StreamRegistryResponse.SUCCESS) {
                        log.info("StreamDeRegistrationSuccess for {} {}", response.getMessageGroup(), stream);
                        // After the timer has completed the deregistration, the source is gone or
                        // is the promoted replacement, which is left alone.
                        if (source != null && source.streamState == StreamState.DEREGISTERING) {
                            postStreamDeregistration(endpoint, source);
                        }
                    } else {
                        log.info("StreamDeRegistrationFail for {} {}", response.getMessageGroup(), stream);
                    }                    
                }
            }        
        } else if (response.getResponseType() == StreamRegistryResponse.STOP_CONSUMPTION) {
            if (!ModuleUtility.isNullOrEmpty(response.getStreams())) {
                for (String stream : response.getStreams().keySet()) {
                    StreamSource source = _getCurrentSource(response.getMessageGroup(), stream);

                    if (source.abortProtocol) {
                        cleanUpAbortedSources(source);
                    } else {
                        log.info("Received Stop Stream Consumption from {} {}", response.getMessageGroup(), stream);
                        // The server stopped this stream, so it is sent back to REGISTERING and
                        // re-registered after the usual delay on the same endpoint.
                        annotateStream(source, StreamState.REGISTERING);
                        executorService.schedule(() -> {
                            streamRegistryGroupProcessor.registerStream(endpoint, source.streamId);
                        }, SubscriberStreamRegistryGroupProcessor.DELAY_BETWEEN_STREAM_REGISTRATION_MS, TimeUnit.MILLISECONDS);
                        discoverySupervisor.markStreamAsDiscontinued(source.streamId);
                        eventDispatcher.dispatchEvent(new ConsumptionErrorEvent(endpoint, source.streamId, scope));
                    }
                }
            }
        } else if (response.getResponseType() == StreamRegistryResponse.GENERAL_RESPONSE) {
            log.info("{} {}",response.getMessageGroup(),response.getStreams());
        }
    }

    /**
     * Shared by the deregistration response and the timeout. It marks the source DEREGISTERED,
     * announces the stop, then removes it and promotes any parked replacement.
     */
    public void postStreamDeregistration(IEndPoint endpoint, StreamSource source) {
        annotateStream(source, StreamState.DEREGISTERED);

        eventDispatcher.dispatchEvent(new ConsumptionStopEvent(endpoint, source.streamId, scope));

        cleanUpAbortedSources(source);
    }

    /**
     * Builds a fresh StreamId for the lookup, so the map finds entries by StreamId equality and
     * not by instance.
     */
    private StreamSource _getCurrentSource(Byte group, String stream) {
        StreamId streamId = new StreamId(group, stream);
        return activeSources.get(streamId);
    }

    protected void actOnSessionToken(SessionToken sessionToken) {
        log.info("New sessiontoken generated error-{}", sessionToken.getError());
    }

    protected void actOnTicket(String ticket) {
        log.info("New ticket generated");

        // A new ticket lets waiting clients proceed, and clients already authenticated receive the
        // renewed ticket.
        connectionSupervisor.connectWaitingClients();

        Set<IClient> authenticatedClients = connectionSupervisor.getAuthenticatedClients();
        for (IClient client : authenticatedClients) {
            authGroupProcessor.sendTicket(client.getEndPoint(), authSupervisor.getClientId(), authSupervisor.getTicket());
        }
    }

    @Override
    public void onEvent(EPEvent event) {
        if (event instanceof EPConnectedEvent) {
            // The client passes through CONNECTED straight to AUTHENTICATING before the auth
            // request is sent.
            connectionSupervisor.annotateClient(event.getEndpoint(), ConnectionState.CONNECTED);
            connectionSupervisor.annotateClient(event.getEndpoint(), ConnectionState.AUTHENTICATING);
            // The auth processor is registered on the endpoint before the auth content is sent, so
            // the reply has a handler.
            event.getEndpoint().registerGroupProcessor(authGroupProcessor.messageGroup(), authGroupProcessor);
            authGroupProcessor.sendAuthContent(event.getEndpoint(), authSupervisor.getClientId(), authSupervisor.getSessionToken(), authSupervisor.getTicket(), scope);
        }
        if (event instanceof EPDisconnectedEvent) {
            // Sources on the lost connection drop back to WAITING, but stay in activeSources so
            // they can be registered again after reconnecting.
            _markSourcesAs(event.getEndpoint(), StreamState.WAITING);
            connectionSupervisor.annotateClient(event.getEndpoint(), ConnectionState.DISCONNECTED);
            
            Set<StreamSource> sources = _getAllSources(event.getEndpoint());
            Set<StreamId> streamIdSet = new HashSet<>();
            for (StreamSource source : sources) {
                streamIdSet.add(source.streamId);
            }
            // One error event covers all affected streams, and it is sent only when at least one
            // stream was on this service.
            if(!streamIdSet.isEmpty()) {
                eventDispatcher.dispatchEvent(new ConsumptionErrorEvent(event.getEndpoint(), streamIdSet, scope));
            }

            // Both processors forget per-endpoint state, so a reconnect starts fresh.
            authGroupProcessor.dropState(event.getEndpoint());
            streamRegistryGroupProcessor.dropState(event.getEndpoint());
        }
    }

    /**
     * Removes a source from activeSources and promotes any parked replacement. It then releases
     * the connection when no source still needs it.
     */
    private void cleanUpAbortedSources(StreamSource s) {
        log.debug("Removing Stream {} for source {}:{}", s.streamId.getIdentifier(), s.uri.getHost(), s.uri.getPort());
        StreamSource obsoleteSource = activeSources.remove(s.streamId);

        StreamSource waitingSource = waitingSources.get(s.streamId);

        if (waitingSource != null) {
            log.debug("Adding Stream {} for source {}-{}", waitingSource.streamId.getIdentifier(), waitingSource.uri.getHost(), waitingSource.uri.getPort());
            // The replacement is activated at once, which may register it on an existing
            // connection or open a new one.
            activeSources.put(waitingSource.streamId, waitingSource);
            activateSource(waitingSource);
        }
        // The waiting entry is cleared even when nothing was parked.
        waitingSources.remove(s.streamId);

        // check whether connection can be terminated
        Set<StreamSource> sourcesOfServiceId = _getAllSources(obsoleteSource.serviceId);
        if (sourcesOfServiceId.isEmpty()) {
            connectionSupervisor.disconnectSource(obsoleteSource.serviceId);
            discoverySupervisor.include(obsoleteSource.serviceId);
        }
    }

    /**
     * Writes go through the shared lock so state changes from responses, events and timers do not
     * interleave.
     */
    private void annotateStream(StreamSource source, StreamState streamState) {
        synchronized (objectLock) {
            source.streamState = streamState;
        }
    }

    @Override
    public Set<Source> getStreams() {
        Set<Source> returnSet = new HashSet<>();
        for (StreamSource source : this.activeSources.values()) {
            returnSet.add(new Source(source.group, source.stream, source.level, source.serviceId, source.uri));
        }
        return returnSet;
    }

    public ConnectionSupervisor getConnectionSupervisor() {
        return connectionSupervisor;
    }

    void setConnectionSupervisor(ConnectionSupervisor connectionSupervisor) {
        this.connectionSupervisor = connectionSupervisor;
    }

    public SubscriberAuthGroupProcessor getAuthGroupProcessor() {
        return authGroupProcessor;
    }

    public void setAuthGroupProcessor(SubscriberAuthGroupProcessor authGroupProcessor) {
        this.authGroupProcessor = authGroupProcessor;
    }

    public SubscriberStreamRegistryGroupProcessor getStreamRegistryGroupProcessor() {
        return streamRegistryGroupProcessor;
    }

    public void setStreamRegistryGroupProcessor(SubscriberStreamRegistryGroupProcessor streamRegistryGroupProcessor) {
        this.streamRegistryGroupProcessor = streamRegistryGroupProcessor;
    }

    public SubscriberConfig getSubscriberConfig() {
        return subscriberConfig;
    }

    public ConnectionStrategy getConnectionStrategy() {
        return connectionStrategy;
    }

    public void setConnectionStrategy(ConnectionStrategy connectionStrategy) {
        this.connectionStrategy = connectionStrategy;
    }

    public DiscoverySupervisor getDiscoverySupervisor() {
        return discoverySupervisor;
    }

    public void setDiscoverySupervisor(DiscoverySupervisor discoverySupervisor) {
        this.discoverySupervisor = discoverySupervisor;
    }

    public AuthenticationSupervisor getAuthSupervisor() {
        return authSupervisor;
    }

    public void setAuthSupervisor(AuthenticationSupervisor authSupervisor) {
        this.authSupervisor = authSupervisor;
    }

    protected Map<StreamId, StreamSource> getActiveSources() {
        return activeSources;
    }

    protected void setActiveSources(Map<StreamId, StreamSource> activeSources) {
        this.activeSources = activeSources;
    }

    protected Map<StreamId, StreamSource> getWaitingSources() {
        return waitingSources;
    }

    protected void setWaitingSources(Map<StreamId, StreamSource> waitingSources) {
        this.waitingSources = waitingSources;
    }

    /**
     * Only the first failure for a service excludes it from discovery and reports its streams.
     * Later calls do nothing while the service stays excluded.
     */
    public void handleReconnectionFail(String serviceId) {
        if(!discoverySupervisor.isExcluded(serviceId)) {
            discoverySupervisor.exclude(serviceId);
            Set<StreamSource> sources = _getAllSources(serviceId);
            Set<StreamId> streamIdSet = new HashSet<>();
            for (StreamSource source : sources) {
                streamIdSet.add(source.streamId);
            }
            if(!streamIdSet.isEmpty()) {
                // No endpoint is attached to this event because the connection could not be
                // re-established.
                eventDispatcher.dispatchEvent(new ConsumptionErrorEvent(null, streamIdSet, scope));
            }
        }
    }
    
    /**
     * Tears down every flagged source of the service. It then re-includes the service in discovery
     * if its connection is still up.
     */
    protected void checkForAbortedSources(String serviceId) {        
        Set<StreamSource> allSources = _getAllSources(serviceId);
        for(StreamSource source: allSources) {
            if(source.abortProtocol) {
                cleanUpAbortedSources(source);
            }
        }
        if(ConnectionState.isConnected(connectionSupervisor.getConnectionState(serviceId))) {
            discoverySupervisor.include(serviceId);
        }
    }

    @Override
    public void attachListener(IEndPointListener listener) {
        // Listeners are managed by the injected dispatcher, so it must be set before this call.
        eventDispatcher.registerListener(listener);
    }

    @Override
    public void detachListener(IEndPointListener listener) {
        eventDispatcher.deregisterListener(listener);
    }

    public IEPEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    @Inject
    public void setEventDispatcher(IEPEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
}
