package almerix.service.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Injector;

import java.net.URI;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import almerix.lib.streamfinder.Discoverer;
import almerix.lib.streamfinder.DiscovererFactory;
import almerix.lib.streamfinder.Source;
import almerix.lib.streamfinder.StreamfinderConfig;

/** The relay subscribing upstream through discovery and advertising what it consumes. */
class UpstreamTest {

	@Test
	void relayConsumesAdvertisedUpstreamAndAdvertisesOneLevelUp() throws Exception {
		RelayFixture.feedUser("relay", "6:.*");
		int feedPort = RelayFixture.freePort();
		int relayPort = RelayFixture.freePort();
		Injector feed = RelayFixture.start(FeedEngine.config("feed-a", feedPort, 0));
		Injector relay = RelayFixture.start(RelayFixture.shippedConfig("relay-up", relayPort));
		try {
			Source advert = awaitSource(s -> s.getServiceId().equals("relay-up"), "feed-a");
			assertEquals(1, advert.getLevel());
			assertEquals(URI.create("tcp://127.0.0.1:" + relayPort), advert.getConnection());
			assertEquals(1, FeedEngine.of(feed).consumers.get(FeedEngine.STREAM).size());
		} finally {
			RelayFixture.stop(relay);
			RelayFixture.stop(feed);
		}
	}

	/** Waits up to ten seconds for the source of 6:prices, the excluded aside, to pass the test. */
	static Source awaitSource(Predicate<Source> test, String... excluded) throws Exception {
		List<Source> found = await(sources -> sources.stream().anyMatch(test), excluded);
		return found.stream().filter(test).findFirst().get();
	}

	/** Waits up to ten seconds for the discovered sources, the excluded aside, to pass the test. */
	static List<Source> await(Predicate<List<Source>> test, String... excluded) throws Exception {
		StreamfinderConfig watcher = new StreamfinderConfig();
		watcher.setServiceId("watcher");
		Discoverer discoverer = new DiscovererFactory().create(watcher, "feed").with("tcp")
				.discover((byte) 6, FeedEngine.STREAM);
		for (String serviceId : excluded)
			discoverer.excluding(serviceId);
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				List<Source> sources = discoverer.getSources();
				if (test.test(sources))
					return sources;
				Thread.sleep(100);
			}
		} finally {
			discoverer.shutdown();
		}
		throw new AssertionError("discovery did not show the expected sources in time");
	}
}
