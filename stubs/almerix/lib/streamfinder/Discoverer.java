/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * Finds the best source of each requested stream among the adverts in the shared advert folder.
 */
package almerix.lib.streamfinder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Made by {@link DiscovererFactory}. For each requested stream it reports one source: among the
 * connected adverts of running services (of its scope, when it has one) that are neither its own
 * service id nor excluded, the one of lowest level (ties: lowest service id) that has a listen URL
 * with one of the protocols named by {@link #with(String)} (any protocol when none is named); its
 * first such URL is the source's connection.
 */
public class Discoverer {

	private static final Logger log = LoggerFactory.getLogger(Discoverer.class);

	private static final long POLL_INTERVAL_MS = 500;

	private final String ownServiceId;
	private final String scope;
	private final Set<String> protocols = Collections.synchronizedSet(new LinkedHashSet<>());
	/** Requested streams in request order: group to stream names. */
	private final Map<Byte, Set<String>> requested = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Set<String> excluded = ConcurrentHashMap.newKeySet();
	private volatile Consumer<List<Source>> listener;
	private ScheduledExecutorService poller;
	/** The last list handed to the listener (null before the first). */
	private List<Source> lastReported;

	Discoverer(String ownServiceId, String scope) {
		this.ownServiceId = ownServiceId;
		this.scope = scope;
	}

	/** Accepts listen URLs of that scheme (e.g. "tcp", "ssl"). */
	public Discoverer with(String protocol) {
		protocols.add(protocol.toLowerCase());
		return this;
	}

	/** Asks for a source of that stream; a null group is logged and ignored. */
	public Discoverer discover(Byte group, String stream) {
		if (group == null || stream == null) {
			log.error("Cannot discover stream {} of group {}", stream, group);
			return this;
		}
		synchronized (requested) {
			requested.computeIfAbsent(group, g -> new LinkedHashSet<>()).add(stream);
		}
		return this;
	}

	/** Leaves that service's adverts out until {@link #removeExclusion(String)}; takes effect at once in getSources. */
	public Discoverer excluding(String serviceId) {
		excluded.add(serviceId);
		return this;
	}

	public Discoverer removeExclusion(String serviceId) {
		excluded.remove(serviceId);
		return this;
	}

	/** Called on the polling thread with the whole source list whenever it changes (and once when first polled). */
	public Discoverer onUpdate(Consumer<List<Source>> listener) {
		this.listener = listener;
		return this;
	}

	/** Starts polling the advert folder about twice a second on a daemon thread. A second call does nothing. */
	public synchronized void start() {
		if (poller != null)
			return;
		poller = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "streamfinder-discoverer" + (scope == null ? "" : "-" + scope));
			t.setDaemon(true);
			return t;
		});
		poller.scheduleWithFixedDelay(this::poll, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	/** The current sources, read from the folder now, one per requested stream that has one. */
	public List<Source> getSources() {
		List<Adverts.Advert> adverts = Adverts.readAll();
		List<Source> sources = new ArrayList<>();
		synchronized (requested) {
			requested.forEach((group, streams) -> streams.forEach(stream -> {
				Source best = null;
				for (Adverts.Advert advert : adverts) {
					if (!isEligible(advert))
						continue;
					URI uri = connectionOf(advert);
					if (uri == null)
						continue;
					for (Adverts.AdvertisedStream s : advert.streams()) {
						if (s.group() != group || !stream.equals(s.stream()))
							continue;
						if (best == null || s.level() < best.getLevel() || (s.level() == best.getLevel()
								&& advert.serviceId().compareTo(best.getServiceId()) < 0))
							best = new Source(group, stream, s.level(), advert.serviceId(), uri);
					}
				}
				if (best != null)
					sources.add(best);
			}));
		}
		return sources;
	}

	/** Stops polling. Declared like the real library, which closes a connection here. */
	public synchronized void shutdown() throws IOException {
		if (poller != null)
			poller.shutdownNow();
	}

	private boolean isEligible(Adverts.Advert advert) {
		return advert.connected() && advert.serviceId() != null && !advert.serviceId().equals(ownServiceId)
				&& !excluded.contains(advert.serviceId()) && (scope == null || scope.equals(advert.scope()))
				&& advert.streams() != null;
	}

	/** The first listen URL with an accepted scheme, or null. */
	private URI connectionOf(Adverts.Advert advert) {
		if (advert.urls() == null)
			return null;
		for (String url : advert.urls()) {
			try {
				URI uri = new URI(url);
				if (uri.getScheme() != null && (protocols.isEmpty() || protocols.contains(uri.getScheme().toLowerCase())))
					return uri;
			} catch (Exception e) {
				log.debug("Skipping listen URL {} of {}: {}", url, advert.serviceId(), e.toString());
			}
		}
		return null;
	}

	private void poll() {
		try {
			Consumer<List<Source>> l = listener;
			if (l == null)
				return;
			List<Source> sources = Collections.unmodifiableList(getSources());
			if (sources.equals(lastReported))
				return;
			lastReported = sources;
			l.accept(sources);
		} catch (Exception e) {
			// keep polling
			log.error("Discovery poll failed", e);
		}
	}
}
