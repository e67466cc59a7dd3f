/*
 * Checks how a relay copies the messages of a stream between its upstream feed and its downstream
 * consumers. One feed engine and one relay are started once for the class and shared by all tests,
 * so each test uses its own client ids and closes its clients. consumer logs a client in,
 * registers it and asks it to consume a stream. request sends one registry request and waits for
 * the answer. Feed messages must reach only the consumers of their stream, in order; consumer
 * messages must reach the feed; a stopped stream is withdrawn and later served again.
 */
package almerix.service.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.IEPEventDispatcher;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.messages.GenericMessageGroup;
import almerix.lib.delivery.core.metainfo.StreamNameCode;
import almerix.lib.delivery.module.auth.messages.beans.GeneralResponse;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryRequest;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryResponse;
import almerix.lib.delivery.module.subscriber.ScopedSubscriber;
import almerix.lib.delivery.module.subscriber.Subscriber;
import almerix.lib.streamfinder.SessionTicket;

/** The relay copying a stream's messages between its upstream and its consumers. */
class StreamCopyTest {

	static Injector feed;
	static Injector relay;
	/**
	 * Read by consumer; UpstreamTest also assigns it so that consumer connects to the relay that
	 * test started.
	 */
	static int relayPort;

	@BeforeAll
	static void startFeedAndRelay() throws Exception {
		RelayFixture.feedUser("relay", "6:.*");
		RelayFixture.feedUser("carol", "6:.*");
		feed = RelayFixture.start(FeedEngine.config("feed-copy", RelayFixture.freePort(), 0));
		relayPort = RelayFixture.freePort();
		relay = RelayFixture.start(RelayFixture.shippedConfig("relay-copy", relayPort));
		// The relay's advert for the stream, with the feed's own advert excluded, shows the relay
		// has subscribed before any test runs.
		UpstreamTest.awaitSource(s -> s.getServiceId().equals("relay-copy"), "feed-copy");
	}

	@AfterAll
	static void stop() {
		RelayFixture.stop(relay);
		RelayFixture.stop(feed);
	}

	@Test
	void upstreamMessagesReachTheConsumersOfTheirStreamInOrder() throws Exception {
		TestClient prices = consumer("c-prices", FeedEngine.STREAM);
		TestClient other = consumer("c-other", "other");
		FeedEngine engine = FeedEngine.of(feed);
		for (int i = 0; i < 3; i++)
			engine.publish(FeedEngine.STREAM, "tick " + i);
		for (int i = 0; i < 3; i++) {
			// The three ticks must arrive in publish order, each carrying the stream name as meta
			// information.
			MessageWrapper mw = prices.next(6);
			assertEquals("tick " + i, mw.msg());
			assertEquals(FeedEngine.STREAM, mw.getMetaInformation(new StreamNameCode()));
		}
		// The client consuming a different stream gets nothing within 300 ms.
		assertNull(other.next(6, 300));

		// After deregistering, later messages of the stream are no longer delivered to this
		// client.
		request(prices, StreamRegistryRequest.DEREGISTRATION_REQUEST, FeedEngine.STREAM);
		engine.publish(FeedEngine.STREAM, "after");
		assertNull(prices.next(6, 300));
		prices.close();
		other.close();
	}

	@Test
	void consumerMessagesReachTheUpstreamOfTheirStream() throws Exception {
		TestClient client = consumer("c-talk", FeedEngine.STREAM);
		MessageWrapper mw = new MessageWrapper("order 1", new GenericMessageGroup().STRING);
		mw.addMetaInformation(new StreamNameCode(), FeedEngine.STREAM);
		// The stream name in the meta information ties the message to that stream's upstream.
		client.endPoint().send(mw);
		MessageWrapper up = FeedEngine.of(feed).received.poll(5, TimeUnit.SECONDS);
		assertNotNull(up);
		assertEquals("order 1", up.msg());
		client.close();
	}

	@Test
	void stoppedStreamIsUnadvertisedBlockedAndAdvertisedAgain() throws Exception {
		TestClient client = consumer("c-stop", FeedEngine.STREAM);
		// The relay's first processor is used as the copier of the stream.
		IProcessingEngine copier = relay.getInstance(Amalgamate.class).getProcessors().iterator().next();
		copier.stopStream(FeedEngine.STREAM, 1, 2500).get(5, TimeUnit.SECONDS);
		StreamRegistryResponse stop = client.next(client.registry);
		// Stopping sends the existing consumer a STOP_CONSUMPTION answer for the stream, and then
		// the relay's advert leaves discovery.
		assertEquals(StreamRegistryResponse.STOP_CONSUMPTION, stop.getResponseType());
		assertEquals(Map.of(FeedEngine.STREAM, 4), stop.getStreams());
		UpstreamTest.await(sources -> sources.isEmpty(), "feed-copy");

		// A client that registers while the stream is stopped gets the code 5 rather than the 4 of
		// a normal registration.
		TestClient late = new TestClient("tcp", relayPort);
		SessionTicket login = RelayFixture.login("carol", "c-late");
		late.authenticate(login, "c-late", login.getTicket(), "feed");
		assertEquals(0, ((GeneralResponse) late.next(late.auth)).getStatus());
		assertEquals(Map.of(FeedEngine.STREAM, 5),
				request(late, StreamRegistryRequest.REGISTRATION_REQUEST, FeedEngine.STREAM).getStreams());

		// The advert must come back afterwards without any further action from the test.
		UpstreamTest.awaitSource(s -> s.getServiceId().equals("relay-copy"), "feed-copy");
		client.close();
		late.close();
	}

	@Test
	@SuppressWarnings("unchecked")
	void aConsumerThatLeavesStopsListeningToTheUpstream() throws Exception {
		// The subscriber's scoped subscribers are private, so reflection reads them; the first one
		// is taken as the one serving this stream.
		Field scoped = Subscriber.class.getDeclaredField("scopedSubscribers");
		scoped.setAccessible(true);
		IEPEventDispatcher events = ((List<ScopedSubscriber>) scoped.get(relay.getInstance(Amalgamate.class).subscriber))
				.get(0).getEventDispatcher();
		// Listeners present before the consumer joins, so that only new ones are counted.
		List<IEndPointListener> before = events.getAllRegisteredListeners();
		TestClient client = consumer("c-gone", FeedEngine.STREAM);
		Thread.sleep(300); // its copier starts listening right after the consumption answer
		List<IEndPointListener> added = events.getAllRegisteredListeners();
		// What remains was added for this consumer, and exactly one listener must be.
		added.removeAll(before);
		assertEquals(1, added.size());
		client.close();
		// Gives the relay time to handle the disconnect before checking that none of the added
		// listeners is still registered.
		Thread.sleep(500);
		assertTrue(Collections.disjoint(added, events.getAllRegisteredListeners()), "the copier of the gone consumer still listens");
	}

	/** A client of the relay (user carol) that consumes the stream. */
	static TestClient consumer(String clientId, String stream) throws Exception {
		SessionTicket login = RelayFixture.login("carol", clientId);
		TestClient client = new TestClient("tcp", relayPort, new GenericMessageGroup());
		client.authenticate(login, clientId, login.getTicket(), "feed");
		assertEquals(0, ((GeneralResponse) client.next(client.auth)).getStatus());
		// Registration and consumption must each answer with the stream mapped to 4.
		assertEquals(Map.of(stream, 4), request(client, StreamRegistryRequest.REGISTRATION_REQUEST, stream).getStreams());
		assertEquals(Map.of(stream, 4), request(client, StreamRegistryRequest.CONSUMPTION_REQUEST, stream).getStreams());
		return client;
	}

	/**
	 * Sends one registry request for group 6 and the given stream, then returns the next registry
	 * answer, or null after five seconds.
	 */
	static StreamRegistryResponse request(TestClient client, int type, String stream) throws Exception {
		client.send(new StreamRegistryRequest((byte) 6, Set.of(stream), type), client.registry.STREAMREGISTRY_REQUEST);
		return client.next(client.registry);
	}
}
