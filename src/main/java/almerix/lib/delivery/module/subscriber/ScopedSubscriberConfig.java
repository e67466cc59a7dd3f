/*
 * Per-scope settings read by DiscoverySupervisor: the streamfinder config and the streams to
 * discover. The constructor fills both with defaults, so a fresh instance never returns null from
 * its getters.
 */
package almerix.lib.delivery.module.subscriber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import almerix.lib.streamfinder.StreamfinderConfig;

public class ScopedSubscriberConfig {

	StreamfinderConfig sfConfig;

	/**
	 * Maps a group name, converted by ModuleUtility.getByte, to the stream names discovered in
	 * that group.
	 */
	Map<String,List<String>> discoveryStreams;

	public ScopedSubscriberConfig(){
		setSfConfig(new StreamfinderConfig());
		setDiscoveryStreams(new HashMap<>());
	}
	
	public StreamfinderConfig getSfConfig() {
		return sfConfig;
	}

	public void setSfConfig(StreamfinderConfig sfConfig) {
		this.sfConfig = sfConfig;
	}

	public Map<String,List<String>>  getDiscoveryStreams() {
		return discoveryStreams;
	}

	public void setDiscoveryStreams(Map<String,List<String>>  discoveryStreams) {
		this.discoveryStreams = discoveryStreams;
	}
 }
