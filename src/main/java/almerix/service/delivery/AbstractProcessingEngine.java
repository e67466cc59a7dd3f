/*
 * Base for processing engines that react to stream-registry negotiation for their own message
 * group and to endpoints disconnecting. onEvent filters registry events by group id, settles each
 * PENDING stream through abstract hooks that subclasses implement, and dispatches a completion
 * event carrying the updated statuses. Starting and stopping a stream go through the shared
 * AdvertMultiplexer. stopStream chains a registry block, an advert removal and an optional
 * scheduled re-advertise. Collaborators arrive by Guice method injection after construction, so
 * the methods here depend on those setters having run.
 */
package almerix.service.delivery;

import com.google.inject.Inject;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.persistence.EntityManager;

import almerix.database.DatabaseManager;
import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPDisconnectedEvent;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.events.IEPEventDispatcher;
import almerix.lib.delivery.module.streamregistry.IStreamRegistry;
import almerix.lib.delivery.module.streamregistry.event.StartStreamPublishingEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamDeRegistrationCompleteEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamDeRegistrationEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamRegistrationCompleteEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamRegistrationEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamRegistryEvent;
import almerix.lib.delivery.module.streamregistry.event.StreamRegistryEvent.StreamNegotiationStatus;
import almerix.lib.delivery.module.subscriber.ISubscriber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProcessingEngine implements IProcessingEngine
{
    /**
     * Maps a scope name to a persistence-unit name; only getDbFor reads it.
     */
    ScopePersist scopePersist;

    private DatabaseManager manager;

    private AdvertMultiplexer advertiser;

    private ISubscriber subscriber;

    private IStreamRegistry streamRegistry;

    private IEPEventDispatcher eventDispatcher;

    /**
     * Shared scheduler named CommonSES; it is used only to schedule re-advertising in stopStream.
     */
    private ScheduledExecutorService ses;

    @Inject
    public AbstractProcessingEngine()
    {
    }

    @Override
    public void onEvent(EPEvent event)
    {
        // Registry events for another message group are ignored, and any event that is neither a
        // registry event nor a disconnect is dropped.
        if (event instanceof StreamRegistryEvent)
        {
            StreamRegistryEvent sre = (StreamRegistryEvent) event;

            if (getMessageGroup().id() == sre.getMessageGroup())
            {
                // Registration and deregistration each answer with a completion event;
                // start-publishing sends no reply.
                if (event instanceof StreamRegistrationEvent)
                {

                    StreamRegistrationCompleteEvent completeEvent = processStreamRegistrationEvent(
                            (StreamRegistrationEvent) sre);
                    eventDispatcher.dispatchEvent(completeEvent);
                }
                else if (event instanceof StreamDeRegistrationEvent)
                {

                    StreamDeRegistrationCompleteEvent completeEvent = processStreamDeRegistrationEvent(
                            (StreamDeRegistrationEvent) sre);
                    eventDispatcher.dispatchEvent(completeEvent);
                }

                else if (event instanceof StartStreamPublishingEvent)
                {
                    processStartStreamPublishingEvent((StartStreamPublishingEvent) sre);
                }

            }
        }
        else if (event instanceof EPDisconnectedEvent)
        {
            // Disconnects are handed to the subclass with no group check.
            actOnEndPointDiscontinued(event.getEndpoint());
        }
    }

    private StreamRegistrationCompleteEvent processStreamRegistrationEvent(StreamRegistrationEvent event)
    {
        StreamRegistrationCompleteEvent eve = new StreamRegistrationCompleteEvent(event.getEndpoint(),
                event.getMessageGroup());

        Map<String, StreamNegotiationStatus> streamMap = event.getStreams();

        // Only PENDING entries are settled; entries already SUCCESS or FAIL keep their status. For
        // example, {a:PENDING, b:FAIL} with the hook accepting a becomes {a:SUCCESS, b:FAIL}.
        for (String stream : streamMap.keySet())
        {

            if (streamMap.get(stream) == StreamNegotiationStatus.PENDING)
            {
                boolean isSuccess = actOnStreamRegistrationRequest(event.getEndpoint(), stream);
                if (isSuccess)
                {
                    streamMap.put(stream, StreamNegotiationStatus.SUCCESS);
                }
                else
                {
                    streamMap.put(stream, StreamNegotiationStatus.FAIL);
                }
            }
        }

        // The completion event reports the updated map, including the keys that were not pending.
        eve.setStreams(streamMap);

        return eve;
    }

    private StreamDeRegistrationCompleteEvent processStreamDeRegistrationEvent(StreamDeRegistrationEvent event)
    {
        StreamDeRegistrationCompleteEvent eve = new StreamDeRegistrationCompleteEvent(event.getEndpoint(),
                event.getMessageGroup());

        Map<String, StreamNegotiationStatus> streamMap = event.getStreams();

        // Mirrors registration: each PENDING stream goes to actOnStreamDeRegistrationRequest and
        // becomes SUCCESS or FAIL according to its result.
        for (String stream : streamMap.keySet())
        {

            if (streamMap.get(stream) == StreamNegotiationStatus.PENDING)
            {
                boolean isSuccess = actOnStreamDeRegistrationRequest(event.getEndpoint(), stream);
                if (isSuccess)
                {
                    streamMap.put(stream, StreamNegotiationStatus.SUCCESS);
                }
                else
                {
                    streamMap.put(stream, StreamNegotiationStatus.FAIL);
                }
            }
        }

        eve.setStreams(streamMap);

        return eve;
    }

    private void processStartStreamPublishingEvent(StartStreamPublishingEvent event)
    {
        Map<String, StreamNegotiationStatus> streamMap = event.getStreams();
        // Every listed stream is started, whatever its negotiation status.
        for (String stream : streamMap.keySet())
        {
            startPublishing(event.getEndpoint(), stream);
        }
    }

    /**
     * Subclass hook deciding whether one stream may be registered for the endpoint; false marks it
     * FAIL.
     */
    protected abstract boolean actOnStreamRegistrationRequest(IEndPoint endPoint, String stream);

    protected abstract boolean actOnStreamDeRegistrationRequest(IEndPoint endPoint, String stream);

    /**
     * Called for each stream of a StartStreamPublishingEvent for this group.
     */
    protected abstract void startPublishing(IEndPoint endPoint, String stream);

    /**
     * Called for every EPDisconnectedEvent this engine receives.
     */
    protected abstract void actOnEndPointDiscontinued(IEndPoint endPoint);

    @Override
    public void attachListener(IEndPointListener listener)
    {
        // The injected dispatcher keeps the listeners, so setEventDispatcher must have run first.
        eventDispatcher.registerListener(listener);
    }

    @Override
    public void detachListener(IEndPointListener listener)
    {
        eventDispatcher.deregisterListener(listener);
    }

    @Inject
    public void setEventDispatcher(IEPEventDispatcher eventDispatcher)
    {
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public IStreamRegistry getStreamRegistry()
    {
        return streamRegistry;
    }

    @Override
    @Inject
    public void setStreamRegistry(IStreamRegistry streamRegistry)
    {
        this.streamRegistry = streamRegistry;
    }

    @Override
    public ISubscriber getSubscriber()
    {
        return subscriber;
    }

    @Override
    @Inject
    public void setSubscriber(ISubscriber subscriber)
    {
        this.subscriber = subscriber;
    }

    @Inject
    public void setAdvertiser(AdvertMultiplexer advertiser)
    {
        this.advertiser = advertiser;
    }

    @Inject
    public void setScopePersist(ScopePersist scopePersist)
    {
        this.scopePersist = scopePersist;
    }

    @Inject
    public void setDbManager(DatabaseManager manager)
    {
        this.manager = manager;
    }

    @Inject
    public void setSes(@Named("CommonSES") ScheduledExecutorService ses)
    {
        this.ses = ses;
    }

    public EntityManager getDbFor(String scope)
    {
        String puName = scopePersist.get(scope);
        // Returns null when the scope has no persistence unit configured; otherwise returns an
        // EntityManager from the database manager for that unit.
        if (puName == null)
            return null;
        return manager.getEM(puName);
    }

    @Override
    public void startStream(String streamName, int level)
    {
        // Advertises under this engine's message group id; only advertisers whose scope lists the
        // group and stream send it.
        advertiser.advertise(getMessageGroup().id(), streamName, level);
    }

    @Override
    public void setConnected(boolean value)
    {
        advertiser.setConnected(value);
    }

    @Override
    public CompletableFuture<Void> stopStream(String streamName, int level, long timeout)
    {
        // First step: the registry blocks the stream for this group, using the given timeout.
        CompletableFuture<Void> stopMessageSent = getStreamRegistry().blockStream(timeout, getMessageGroup().id(),
                streamName);
        // The advert is removed only after the block future completes; if that future fails, the
        // removal and later steps are skipped and the returned future fails.
        CompletableFuture<Void> removeAdv = stopMessageSent
                .thenAccept(x -> advertiser.remove(getMessageGroup().id(), streamName));
        // For example, timeout 5000 schedules startStream 5000 ms after the removal, while timeout
        // -1 leaves the stream unadvertised. The returned future completes once scheduling is
        // done, not when the re-advertise runs.
        if (timeout != -1)
        {
            // re-advertise the stream once the timeout has passed
            removeAdv = removeAdv.thenAccept(x -> ses.schedule(() -> startStream(streamName, level), timeout,
                    TimeUnit.MILLISECONDS));
        }
        return removeAdv;
    }

    protected AdvertMultiplexer getAdvertiser()
    {
        return this.advertiser;
    }

    /**
     * Built from getClass, so log lines carry the concrete subclass's name.
     */
    final Logger log = LoggerFactory.getLogger(getClass());
}
