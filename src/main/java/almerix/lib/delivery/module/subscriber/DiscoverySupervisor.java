/*
 * Drives a streamfinder Discoverer for one scope and turns each discovery result into connect or
 * stop calls on the ScopedSubscriber. sourceStateMap holds, for each StreamId, the source
 * currently chosen for that stream. actOnDiscovery first deactivates streams missing from the new
 * result, then connects to sources not yet consumed or that the connection strategy prefers.
 * exclude and markStreamAsDiscontinued re-run actOnDiscovery on the last result so another service
 * can take a stream. setSubscriber must be called before start.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.delivery.module.ModuleUtility;
import almerix.lib.streamfinder.Discoverer;
import almerix.lib.streamfinder.DiscovererFactory;
import almerix.lib.streamfinder.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoverySupervisor {

	private static Logger log = LoggerFactory.getLogger(DiscoverySupervisor.class);
	Discoverer discoverer;
	private ScopedSubscriber subscriber;
	private Map<StreamId, StreamSource> sourceStateMap;
	private List<String> excludedServices;

	@AssistedInject
	public DiscoverySupervisor
		(DiscovererFactory discovererFactory,
		 @Assisted("scopeConfig") ScopedSubscriberConfig scopeConfig){

		this(discovererFactory,scopeConfig,null);
	}

		/**
		 * A non-null scope selects the scoped discoverer. The discoverer is told to use tcp and
		 * ssl, and to discover every stream listed under each group, with the group name converted
		 * by ModuleUtility.getByte.
		 */
		@AssistedInject
		public DiscoverySupervisor
			(DiscovererFactory discovererFactory,
			 @Assisted("scopeConfig") ScopedSubscriberConfig scopeConfig,
			 @Assisted("scope") String scope){

			if(scope != null){
				discoverer = discovererFactory.create(scopeConfig.getSfConfig(),scope);
			}else {
				discoverer = discovererFactory.create(scopeConfig.getSfConfig());
			}

			discoverer.with("tcp")
					.with("ssl");

			for(String group:scopeConfig.getDiscoveryStreams().keySet()){
				List<String> streamsToBeDiscovered = scopeConfig.getDiscoveryStreams().get(group);
				for(String stream : streamsToBeDiscovered){
					discoverer.discover(ModuleUtility.getByte(group),stream);
				}
			}

			// A ConcurrentHashMap lets actOnDiscovery remove entries while iterating its keys
			// without a ConcurrentModificationException.
			sourceStateMap = new ConcurrentHashMap<>();
			excludedServices = new ArrayList<>();
		}

	 public void start(){
		 // The callback is registered before start so the first result is handled.
		 discoverer.onUpdate(this::actOnDiscovery);
		 discoverer.start();
	 }

	 public void stop(){
		try {
			discoverer.shutdown();
		} catch (IOException exp) {
			log.error("Exception shutting down discoverer ", exp);
		}
	}

	/**
	 * Synchronized because it runs from the discoverer callback and also from exclude and
	 * markStreamAsDiscontinued.
	 */
	protected synchronized void actOnDiscovery(List<Source> sourceList){

		for(StreamId consumingId : sourceStateMap.keySet()){
			boolean isPresent = false;
			for (Source s : sourceList) {
				StreamId newStream = new StreamId(s.getGroup(), s.getStreamName());
				if (consumingId.equals(newStream)) {
					isPresent = true;
					break;
				}
			}
			StreamSource s = sourceStateMap.get(consumingId);
			if (!isPresent) {
				log.info("Stream {} {} {} {} {} is not present in new discovery result. Stopping consumption",
						ModuleUtility.getString(s.group.byteValue()), s.stream, s.level, s.uri.toString(), s.serviceId);
				removeStreamFromConsumption(consumingId);
				subscriber.deActivateStream(consumingId);
			}
		}

		for(Source s : sourceList){
			log.info("Discoverer returned {} {} {} {} {}",
					ModuleUtility.getString(s.getGroup()), s.getStreamName(), s.getLevel(), s.getConnection().toString(), s.getServiceId());

			StreamSource newSource = new StreamSource(s);
			// Only a stream held by the same service is skipped, and only when the strategy finds
			// nothing better. Example: stream X consumed from service A, new result lists X from A
			// and B; the A entry is skipped, but the B entry is not consumed by B, so X is
			// connected from B and the map entry replaced.
			if(isStreamConsumed(newSource.serviceId, newSource.streamId)
					&& !subscriber.getConnectionStrategy().isBetterSource(sourceStateMap, newSource)){
				log.info("Stream is already being consumed. Not taking any action");
				continue;
			}

			log.info("Connecting to stream {} {} {} {} {}",
					ModuleUtility.getString(s.getGroup()), s.getStreamName(), s.getLevel(), s.getConnection().toString(), s.getServiceId());
			subscriber.connectAndConsumeSource(newSource);
		    // A fresh StreamSource replaces whatever the map held for this stream, including a
		    // DISCONTINUED one.
		    StreamSource successfulSource = new StreamSource(s);
			sourceStateMap.put(successfulSource.streamId,successfulSource);
		}
	}

	/**
	 * Returns true only when the stored source for the stream has the same service id; a missing
	 * entry gives false.
	 */
	private boolean isStreamConsumed(String serviceId,StreamId streamId){
		StreamSource availableSource = sourceStateMap.get(streamId);
		if(availableSource == null){
			return false;
		}
		if(StreamState.DISCONTINUED.equals(availableSource.streamState)){
			if(!serviceId.equals(availableSource.serviceId)){
				return false;
			}
		}
		return availableSource.serviceId.equals(serviceId);
	}

	public ScopedSubscriber getSubscriber() {
		return subscriber;
	}


	public void setSubscriber(ScopedSubscriber subscriber) {
		this.subscriber = subscriber;
	}

	/**
	 * Discontinued sources from this service no longer count as consumed by other services'
	 * offers, and re-running the last result lets those offers connect.
	 */
	public void exclude(String serviceId){
		for(StreamSource source:sourceStateMap.values()){
			if(source.serviceId.equals(serviceId)){
				source.streamState = StreamState.DISCONTINUED;
			}
		}
		discoverer.excluding(serviceId);
		excludedServices.add(serviceId);
		log.info("Excluding {}",serviceId);
		log.info("Checking last discovery result to see any new Sources");
		actOnDiscovery(discoverer.getSources());
	}

	void markStreamAsDiscontinued(StreamId streamId){
		StreamSource availableSource = sourceStateMap.get(streamId);
		if(availableSource != null){
			availableSource.streamState = StreamState.DISCONTINUED;
		}
		actOnDiscovery(discoverer.getSources());
	}

	/**
	 * Unlike markStreamAsDiscontinued, this does not re-run discovery.
	 */
	void markStreamContinued(StreamId streamId){
		StreamSource availableSource = sourceStateMap.get(streamId);
		if(availableSource != null){
			availableSource.streamState = StreamState.CONSUMING;
		}
	}

	void removeStreamFromConsumption(StreamId streamId){
		 sourceStateMap.remove(streamId);
	}

	public void include(String serviceId) {
		log.info("Removing exclusion {}", serviceId);
		discoverer.removeExclusion(serviceId);
		for (StreamSource source : sourceStateMap.values()) {
			if (source.serviceId.equals(serviceId)) {
			    source.streamState = StreamState.CONSUMING;
			}
		}
		// exclude adds one entry per call and this removes one, so a service excluded twice stays
		// excluded until included twice. Discovery is not re-run here.
		excludedServices.remove(serviceId);
	}

	public boolean isExcluded(String serviceId){
		if(excludedServices.contains(serviceId)){
			return true;
		}
		return false;
	}

}
