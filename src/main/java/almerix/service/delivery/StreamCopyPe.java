/*
 * Processing engine for one message group type. It re-advertises the streams it consumes from
 * upstream one level further, builds its in-processor around a DownstreamCopy, and attaches an
 * UpstreamCopy hook to each endpoint it publishes to. The group instance is resolved lazily
 * through the injector that Guice sets by method injection, so setInjector must run before
 * getMessageGroup. Subscriber events keep upstreamSockets, which maps stream name to the providing
 * endpoint, up to date, and upstreamCopiers holds at most one copier per endpoint.
 */
package almerix.service.delivery;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.module.subscriber.ISubscriber;
import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.streamfinder.Source;

public final class StreamCopyPe extends AbstractProcessingEngine {
	Injector injector;
	final Class<? extends IMessageGroup> groupType;
	IMessageGroup group;
	Downstream downstreamProc;
	Upstream upstreamProc;
	Map<String,IEndPoint> upstreamSockets;
	Map<IEndPoint,UpstreamCopy> upstreamCopiers;
	
	public StreamCopyPe(Class<? extends IMessageGroup> groupType){
		this.groupType = groupType;
		upstreamSockets = new HashMap<>();
		upstreamCopiers = new ConcurrentHashMap<>();
	}

	/**
	 * we make sure every stream advertised from upstream is accounted for
	 * we add one level as a result and we make sure when we see any packet we just advertise it
	 */
	@Override
	public void onStartUp() {
		ISubscriber sub = getSubscriber();
		// Attaching the in-processor first also resolves group, which handleUpstreamSocket reads
		// directly when events arrive.
		sub.attachMessageGroupProcessor(getInProcessor());
		sub.attachListener(this::handleUpstreamAds);
		sub.attachListener(this::handleUpstreamSocket);
	}
	
	/**
	 * we auto-add all upstream streams
	 * @param event
	 */
	void handleUpstreamSocket(EPEvent event){
		if (event instanceof ConsumptionStartEvent){
			ConsumptionStartEvent startEvent = (ConsumptionStartEvent)event;
			// Keeps only sources of this engine's group; two sources with the same stream name in
			// one event make toMap throw IllegalStateException.
			Map<String, IEndPoint> providers = startEvent.getStreams().stream().filter(src->src.group.byteValue()==group.id()).collect(Collectors.toMap(src->src.stream, src->event.getEndpoint()));
			upstreamSockets.putAll(providers);
		}else if (event instanceof ConsumptionErrorEvent) {
			ConsumptionErrorEvent stopEvent = (ConsumptionErrorEvent)event;
			Set<String> providers = stopEvent.getStreams().stream().filter(src->src.group.byteValue()==group.id()).map(src->src.stream).collect(Collectors.toSet());
			// Streams reported in error are dropped, so a later startPublishing for them passes a
			// null socket to UpstreamCopy.
			upstreamSockets.keySet().removeAll(providers);
		}
	}
	
	void handleUpstreamAds(EPEvent event){
		if (event instanceof ConsumptionStartEvent){
			ConsumptionStartEvent startEvent = (ConsumptionStartEvent)event;
			// Unlike handleUpstreamSocket, this handler advertises or removes streams of every
			// group in the event.
			startEvent.getStreams().stream().forEach(this::advertiseStream);
		}else if (event instanceof ConsumptionErrorEvent) {
			ConsumptionErrorEvent stopEvent = (ConsumptionErrorEvent)event;
			stopEvent.getStreams().stream().forEach(s->getAdvertiser().remove(s.group.byteValue(), s.stream));
		}
	}
	
	void advertiseStream(StreamId stream){
		Optional<Source> fullSrc = getSubscriber().getStreams()
				.stream()
				.filter(src->src.getGroup()==stream.group.byteValue() && src.getStreamName().equals(stream.stream))
				.findFirst();
		if (!fullSrc.isPresent()){
			log.error("Unable to match level information for "+stream.group+" "+stream.stream);
			return;
		}
		// Advertises one level above the matching subscriber Source, e.g. a source at level 2 is
		// advertised at level 3.
		getAdvertiser().advertise(stream.group, stream.stream, fullSrc.get().getLevel()+1);
	}

	/**
	 * Accepts every stream registration and deregistration request, for any stream.
	 */
	@Override
	protected boolean actOnStreamRegistrationRequest(IEndPoint ep, String stream) {
		//we do local processing for this stupid stream
		//TODO:consider security issue later
		return true;
	}

	@Override
	protected boolean actOnStreamDeRegistrationRequest(IEndPoint ep, String stream) {
		//nothing here
		return true;
	}

	@Override
	protected void startPublishing(IEndPoint ep, String stream) {
		//now we start the upstreamcopy
		ISubscriber sub = getSubscriber();
		//now grab any upstream socket if there is
		IEndPoint upSock = upstreamSockets.get(stream);
		// upSock is null when no upstream endpoint is known for the stream.
		UpstreamCopy copier = new UpstreamCopy(sub, getMessageGroup(), stream, upSock);
		//a copier that this one replaces on the endpoint stops listening too
		UpstreamCopy replaced = upstreamCopiers.put(ep, copier);
		// The copier being replaced on this endpoint is deregistered before the new hook is
		// registered, so the map keeps only one copier per endpoint.
		if (replaced != null)
			replaced.onDeregistered(ep);
		ep.registerPreParsingHook(getMessageGroup(), copier);
	}

	@Override
	protected void actOnEndPointDiscontinued(IEndPoint ep) {
		//the copier of a gone endpoint stops listening to the subscriber
		UpstreamCopy copier = upstreamCopiers.remove(ep);
		if (copier != null)
			copier.onDeregistered(ep);
	}


	@Override
	public synchronized IMessageGroup getMessageGroup() {
		// Resolved once through the injector; the method is synchronized so concurrent first calls
		// share one instance.
		if (group == null){
			group = injector.getInstance(groupType);
		}
		return group;
	}

	@Override
	public synchronized IInProcessor getInProcessor() {
		if (upstreamProc == null){
			// The stream registry must already be set, because DownstreamCopy keeps the registry
			// reference it is given.
			DownstreamCopy downstreamCopier = new DownstreamCopy(getStreamRegistry(), getMessageGroup());
			upstreamProc = new Upstream(downstreamCopier, getMessageGroup());
		}
		return upstreamProc;
	}

	@Override
	public synchronized IOutProcessor getOutProcessor() {
		if (downstreamProc == null){
			downstreamProc = new Downstream(getMessageGroup());
		}
		return downstreamProc;
	}

	@Inject
	public void setInjector(Injector injector){
		this.injector=injector;
	}
}
