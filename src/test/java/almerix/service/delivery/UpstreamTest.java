/*
 * Checks how a relay finds its upstream through discovery, subscribes to it and advertises the
 * stream it copies one level above that upstream. Each test starts its own feed engines and relays
 * on free ports and stops them in finally. await polls a fresh discoverer every 100 ms for up to
 * ten seconds, leaving out the named services. awaitSource returns the first source a predicate
 * accepts. Tests cover advertising, ticket renewal, withdrawal and reconnection when the upstream
 * goes, moving to a lower-level upstream and stopping failed logins.
 */
package almerix.service.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.messages.GenericMessageGroup;
import almerix.lib.delivery.core.metainfo.StreamNameCode;
import almerix.lib.streamfinder.Discoverer;
import almerix.lib.streamfinder.DiscovererFactory;
import almerix.lib.streamfinder.Source;
import almerix.lib.streamfinder.StreamfinderConfig;

/** The relay subscribing upstream through discovery and advertising what it consumes. */
class UpstreamTest {

	@BeforeAll
	static void users() {
		// Both users may use every stream of group 6; feedUser stores each name once, so repeated
		// calls from other classes add nothing.
		RelayFixture.feedUser("relay", "6:.*");
		RelayFixture.feedUser("carol", "6:.*");
	}

	@Test
	void relayConsumesAdvertisedUpstreamAndAdvertisesOneLevelUp() throws Exception {
		int feedPort = RelayFixture.freePort();
		int relayPort = RelayFixture.freePort();
		Injector feed = RelayFixture.start(FeedEngine.config("feed-a", feedPort, 0));
		Injector relay = RelayFixture.start(RelayFixture.shippedConfig("relay-up", relayPort));
		DeliveryConfig narrowConfig = RelayFixture.shippedConfig("relay-narrow", RelayFixture.freePort());
		narrowConfig.getScopes().getScopes().get("feed").getAdMuxConfig().setStreams(Map.of((byte) 6, List.of("other")));
		Injector narrow = RelayFixture.start(narrowConfig);
		try {
			Source advert = awaitSource(s -> s.getServiceId().equals("relay-up"), "feed-a");
			// The feed is started at level 0, so the relay's advert carries level 1 and points at
			// the relay's own port.
			assertEquals(1, advert.getLevel());
			assertEquals(URI.create("tcp://127.0.0.1:" + relayPort), advert.getConnection());
			// Both relays consume the stream from the feed, including the one with the narrow
			// adMuxConfig.
			await(sources -> FeedEngine.of(feed).consumers.get(FeedEngine.STREAM).size() == 2);
			// The relay whose adMuxConfig accepts only "other" consumes but does not advertise.
			await(sources -> sources.isEmpty(), "feed-a", "relay-up");
		} finally {
			RelayFixture.stop(narrow);
			RelayFixture.stop(relay);
			RelayFixture.stop(feed);
		}
	}

	@Test
	void subscriberRenewsItsTicketWithTheUpstream() throws Exception {
		DeliveryConfig feedConfig = FeedEngine.config("feed-renew", RelayFixture.freePort(), 0);
		// The feed checks tickets every 200 ms, while the relay renews its own every 500 ms.
		feedConfig.getAuthServiceConfig().setTicketCheckingInterval(200);
		Injector feed = RelayFixture.start(feedConfig);
		DeliveryConfig relayConfig = RelayFixture.shippedConfig("relay-renew", RelayFixture.freePort());
		relayConfig.getSubscriberConfig().setAuthDataRenewIntervalMs(500);
		Injector relay = RelayFixture.start(relayConfig);
		try {
			awaitSource(s -> s.getServiceId().equals("relay-renew"), "feed-renew");
			IEndPoint upstreamOfRelay = FeedEngine.of(feed).consumers.get(FeedEngine.STREAM).iterator().next();
			// Each renewal replaces the relay's ticket in the session; an upstream that was not
			// sent the new ticket expires the connection after two checks.
			Thread.sleep(3000);
			// After three seconds many checks have run; the same connection must still be open and
			// still be the only consumer, which shows renewal kept it rather than a reconnect.
			assertTrue(upstreamOfRelay.isConnected());
			assertEquals(Set.of(upstreamOfRelay), FeedEngine.of(feed).consumers.get(FeedEngine.STREAM));
		} finally {
			RelayFixture.stop(relay);
			RelayFixture.stop(feed);
		}
	}

	@Test
	void relayWithdrawsWhileItsUpstreamIsGoneAndResumesCopyingWhenItReturns() throws Exception {
		int feedPort = RelayFixture.freePort();
		Injector feed = RelayFixture.start(FeedEngine.config("feed-back", feedPort, 0));
		DeliveryConfig relayConfig = RelayFixture.shippedConfig("relay-back", RelayFixture.freePort());
		// Reconnection is tried every 200 ms and at most twice, so the tries run out well within
		// the later six-second wait.
		relayConfig.getSubscriberConfig().setAutoReconnectIntervalMs(200);
		relayConfig.getSubscriberConfig().setReconnectCount(2);
		Injector relay = RelayFixture.start(relayConfig);
		// consumer connects to StreamCopyTest.relayPort, so that field is pointed at this relay
		// first.
		StreamCopyTest.relayPort = relayConfig.getPublisherConfig().getServerConfig().getPort();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is captured so the reconnection failures can be counted after the test, and
		// it is restored in finally even on failure. The count splits the log on the failure line
		// with limit -1, so the number of parts minus one is the number of lines; two lines give
		// three parts.
		System.setErr(new PrintStream(log, true));
		try {
			awaitSource(s -> s.getServiceId().equals("relay-back"), "feed-back");
			TestClient client = StreamCopyTest.consumer("c-back", FeedEngine.STREAM);

			// The upstream stops serving while its advert stays: the relay withdraws its own
			// advert, then its reconnection tries run out and the service is excluded.
			feed.getInstance(Amalgamate.class).publisher.stopPublishing();
			// Only the feed's publishing stops, so its advert stays; waiting with the feed
			// excluded shows that the relay's own advert is gone.
			await(sources -> sources.isEmpty(), "feed-back");
			// Long enough for the two reconnection tries to run out before the feed is restarted.
			Thread.sleep(6000);
			RelayFixture.stop(feed);
			// The feed returns on a new port under the same service id; the relay must find it
			// through discovery and advertise again at level 1.
			feed = RelayFixture.start(FeedEngine.config("feed-back", RelayFixture.freePort(), 0));
			assertEquals(1, awaitSource(s -> s.getServiceId().equals("relay-back"), "feed-back").getLevel());

			FeedEngine engine = FeedEngine.of(feed);
			engine.publish(FeedEngine.STREAM, "again");
			// Copying in both directions resumes for the client that stayed connected to the relay
			// through the outage.
			assertEquals("again", client.next(6).msg());
			MessageWrapper order = new MessageWrapper("order", new GenericMessageGroup().STRING);
			order.addMetaInformation(new StreamNameCode(), FeedEngine.STREAM);
			client.endPoint().send(order);
			assertEquals("order", engine.received.poll(5, TimeUnit.SECONDS).msg());
			client.close();
		} finally {
			System.setErr(err);
			RelayFixture.stop(relay);
			RelayFixture.stop(feed);
		}
		// The gone upstream was tried reconnectCount times, and not again once they were used up.
		assertEquals(2, log.toString().split("Cannot connect to client 127.0.0.1 " + feedPort + "\\R", -1).length - 1);
	}

	@Test
	void relayMovesToAnUpstreamOfLowerLevel() throws Exception {
		// This feed is started at level 1, so a relay consuming from it advertises level 2.
		Injector high = RelayFixture.start(FeedEngine.config("feed-high", RelayFixture.freePort(), 1));
		Injector relay = RelayFixture.start(RelayFixture.shippedConfig("relay-move", RelayFixture.freePort()));
		Injector low = null;
		try {
			assertEquals(2, awaitSource(s -> s.getServiceId().equals("relay-move"), "feed-high").getLevel());
			low = RelayFixture.start(FeedEngine.config("feed-low", RelayFixture.freePort(), 0));
			// Once the level-0 feed appears, the relay must re-advertise at level 1, and then it
			// consumes only from the new feed.
			awaitSource(s -> s.getServiceId().equals("relay-move") && s.getLevel() == 1, "feed-high", "feed-low");
			assertEquals(1, FeedEngine.of(low).consumers.get(FeedEngine.STREAM).size());
			assertTrue(FeedEngine.of(high).consumers.get(FeedEngine.STREAM).isEmpty());
		} finally {
			RelayFixture.stop(relay);
			RelayFixture.stop(high);
			if (low != null)
				RelayFixture.stop(low);
		}
	}

	@Test
	void aStoppedRelayGivesUpItsFailingUpstreamLogin() throws Exception {
		DeliveryConfig config = RelayFixture.shippedConfig("relay-nologin", RelayFixture.freePort());
		StreamfinderConfig login = config.getSubscriberConfig().getScopes().get("feed").getSfConfig();
		login.setUsername(""); // so every login fails
		login.setDiscoveryUri("file:stubs-nologin"); // names this relay's logins in the log
		Injector relay = RelayFixture.start(config);
		// Lets the failing logins run for a while before the relay is stopped.
		Thread.sleep(1500);
		RelayFixture.stop(relay);
		// After a short pause, err is captured for 2.5 s; any log line naming this relay's
		// discovery URI means a login was still tried after the stop.
		Thread.sleep(200);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			Thread.sleep(2500);
		} finally {
			System.setErr(err);
		}
		assertFalse(log.toString().contains("file:stubs-nologin"), "the login is still tried after the stop");
	}

	/** Waits up to ten seconds for the source of 6:prices, the excluded aside, to pass the test. */
	static Source awaitSource(Predicate<Source> test, String... excluded) throws Exception {
		// Waits until some source passes, then returns the first passing one from that same list,
		// so get cannot fail.
		List<Source> found = await(sources -> sources.stream().anyMatch(test), excluded);
		return found.stream().filter(test).findFirst().get();
	}

	/** Waits up to ten seconds for the discovered sources, the excluded aside, to pass the test. */
	static List<Source> await(Predicate<List<Source>> test, String... excluded) throws Exception {
		StreamfinderConfig watcher = new StreamfinderConfig();
		watcher.setServiceId("watcher");
		// A new discoverer on each call, under the service id watcher, looks for tcp sources of
		// the stream in group 6 of the feed scope.
		Discoverer discoverer = new DiscovererFactory().create(watcher, "feed").with("tcp")
				.discover((byte) 6, FeedEngine.STREAM);
		for (String serviceId : excluded)
			discoverer.excluding(serviceId);
		// The deadline is ten seconds ahead, and the sources are checked every 100 ms until then.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				List<Source> sources = discoverer.getSources();
				if (test.test(sources))
					return sources;
				Thread.sleep(100);
			}
		} finally {
			// The discoverer is shut down both when a match is returned and when time runs out.
			discoverer.shutdown();
		}
		// Reached only when the deadline passes without the test ever passing.
		throw new AssertionError("discovery did not show the expected sources in time");
	}
}
