/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * Advertises the streams one service serves in one scope, with the URLs to reach it, in the shared advert folder.
 */
package almerix.lib.streamfinder;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Made by {@link AdvertiserFactory#create(StreamfinderConfig, String)}. Every change rewrites the
 * advert file; discoverers see the adverts only while {@link #setConnected(boolean) connected}.
 * Failures to write are logged, not thrown.
 */
public class Advertiser {

	private static final Logger log = LoggerFactory.getLogger(Advertiser.class);

	private final String serviceId;
	private final String scope;
	private final List<String> urls = new ArrayList<>();
	/** group, then stream name to level, in the order advertised. */
	private final Map<Byte, Map<String, Integer>> streams = new LinkedHashMap<>();
	private boolean connected;

	/** Writes an empty, unconnected advert, which also clears one left by an earlier run. */
	Advertiser(String serviceId, String scope) {
		if (serviceId == null)
			throw new IllegalArgumentException("An advertiser needs a service id");
		this.serviceId = serviceId;
		this.scope = scope;
		publish();
	}

	/** Adds a URL (e.g. tcp://host:port) that clients connect to; invalid URLs are logged and ignored. */
	public synchronized Advertiser from(String url) {
		try {
			URI uri = new URI(url);
			if (uri.getScheme() == null || uri.getHost() == null)
				throw new IllegalArgumentException("scheme and host are needed");
		} catch (Exception e) {
			log.error("Ignoring listen URL {} of {}: {}", url, serviceId, e.toString());
			return this;
		}
		if (!urls.contains(url)) {
			urls.add(url);
			publish();
		}
		return this;
	}

	/** Advertises the stream at that level (replacing an earlier level). */
	public synchronized Advertiser advertise(byte group, String stream, int level) {
		streams.computeIfAbsent(group, g -> new LinkedHashMap<>()).put(stream, level);
		publish();
		return this;
	}

	/** Removes every stream of the group. */
	public synchronized Advertiser remove(byte group) {
		if (streams.remove(group) != null)
			publish();
		return this;
	}

	public synchronized Advertiser remove(byte group, String stream) {
		Map<String, Integer> ofGroup = streams.get(group);
		if (ofGroup != null && ofGroup.remove(stream) != null) {
			if (ofGroup.isEmpty())
				streams.remove(group);
			publish();
		}
		return this;
	}

	/** The adverts are visible to discoverers only while connected. */
	public synchronized void setConnected(boolean connected) {
		this.connected = connected;
		publish();
	}

	private void publish() {
		List<Adverts.AdvertisedStream> list = new ArrayList<>();
		streams.forEach((group, ofGroup) -> ofGroup
				.forEach((stream, level) -> list.add(new Adverts.AdvertisedStream(group, stream, level))));
		try {
			Adverts.write(new Adverts.Advert(serviceId, scope, ProcessHandle.current().pid(), connected,
					new ArrayList<>(urls), list));
		} catch (RuntimeException e) {
			log.error("Unable to write the adverts of {} (scope {})", serviceId, scope, e);
		}
	}
}
