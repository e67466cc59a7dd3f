/*
 * Starts one relay for every test in the class on a free port and registers feed user alice with
 * permission "6:prices". Each test logs alice in under its own client id to get a SessionTicket,
 * opens a TestClient over TCP, sends AuthContent and reads GeneralResponse replies from the auth
 * group. The relay and alice's session are shared, so tests keep apart only by their distinct
 * client ids. Helpers at the end build authenticated clients and auth content and wait for a
 * connection to close.
 */
package almerix.service.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.inject.Injector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import almerix.lib.delivery.api.exceptions.RequestException;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.keepalive.KeepAliveGroupPreParsingHook;
import almerix.lib.delivery.core.keepalive.KeepAliveMessageGroup;
import almerix.lib.delivery.core.messages.GenericMessageGroup;
import almerix.lib.delivery.module.auth.AuthEntryConfig;
import almerix.lib.delivery.module.auth.messages.beans.AuthContent;
import almerix.lib.delivery.module.auth.messages.beans.GeneralResponse;
import almerix.lib.delivery.module.auth.messages.beans.TicketRenew;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryMessageGroup;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryRequest;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryResponse;
import almerix.lib.session.SessionStore;
import almerix.lib.streamfinder.SessionTicket;

/** Clients of the relay over TCP: authentication, stream registration and consumption, tickets. */
class ClientSessionTest {

	static int port;
	static Injector relay;

	@BeforeAll
	static void startRelay() throws Exception {
		// The short auth timeout, ticket check interval and keep alive interval let the timing
		// tests finish in seconds.
		port = RelayFixture.freePort();
		DeliveryConfig config = RelayFixture.shippedConfig("relay-clients", port);
		config.getAuthServiceConfig().setAuthMsgTimeout(1000);
		config.getAuthServiceConfig().setTicketCheckingInterval(300);
		config.getPublisherConfig().getServerConfig().setKeepAliveInterval(300);
		relay = RelayFixture.start(config);
		// In these tests group 6 stream prices is the stream alice is granted: requests for it get
		// code 4, and for stream secret code 5.
		RelayFixture.feedUser("alice", "6:prices");
	}

	@AfterAll
	static void stopRelay() {
		RelayFixture.stop(relay);
	}

	@Test
	void clientAuthenticatesWithItsTicket() throws Exception {
		SessionTicket login = RelayFixture.login("alice", "c-auth");
		TestClient client = new TestClient("tcp", port);
		client.authenticate(login, "c-auth", login.getTicket(), "feed");
		GeneralResponse response = client.next(client.auth);
		assertNotNull(response);
		// Status 0 means accepted; the message is shown on failure.
		assertEquals(0, response.getStatus(), response.getMessage());
		client.close();
	}

	@Test
	void authenticationMistakesAreRefusedAndClosed() throws Exception {
		SessionTicket login = RelayFixture.login("alice", "c-bad");
		// Replaces the first character after '=' with 0. If it already was 0 nothing changes, so
		// the mistake list then uses 1, and the third cookie always differs from the real one.
		String tampered = login.getCookie().replaceFirst("=.", "=0");
		// Each row holds cookie, ticket and scope: a wrong ticket, an unknown scope and an altered
		// cookie. Each must get status 1 and a closed connection.
		String[][] mistakes = { { login.getCookie(), "wrong-ticket", "feed" },
				{ login.getCookie(), login.getTicket(), "no-such-scope" },
				{ tampered.equals(login.getCookie()) ? login.getCookie().replaceFirst("=.", "=1") : tampered,
						login.getTicket(), "feed" } };
		for (String[] mistake : mistakes) {
			TestClient client = new TestClient("tcp", port);
			// authContent takes clientId, ticket, cookie, scope, so the row's ticket (index 1) and
			// cookie (index 0) are passed in swapped order.
			client.send(authContent("c-bad", mistake[1], mistake[0], mistake[2]), client.auth.TCP_AUTH_CONTENT);
			GeneralResponse response = client.next(client.auth);
			assertNotNull(response, mistake[2]);
			assertEquals(1, response.getStatus(), response.getMessage());
			assertClosed(client);
		}
		// A client that sends no auth content (only a request the relay ignores before
		// authentication, which settles the connection as TCP) is refused after authMsgTimeout.
		TestClient silent = new TestClient("tcp", port);
		silent.send(new StreamRegistryRequest((byte) 6, Set.of("prices"), StreamRegistryRequest.REGISTRATION_REQUEST),
				silent.registry.STREAMREGISTRY_REQUEST);
		GeneralResponse timedOut = silent.next(silent.auth);
		assertNotNull(timedOut);
		assertEquals(1, timedOut.getStatus());
		assertClosed(silent);
	}

	@Test
	void cookiesVerifyOnlyWithAConfiguredSecretThatNoLogShows() throws Exception {
		SessionTicket login = RelayFixture.login("alice", "c-sig");
		// Takes the part between the first '=' or '-' and the next one; for a cookie "k=abc-def"
		// that is "abc".
		String signature = login.getCookie().split("[=-]")[1];
		// Flips the first character of that part between 0 and 1 (any other first character
		// becomes 0), leaving the rest of the cookie as it was.
		String tampered = login.getCookie().replace(signature, (signature.charAt(0) == '0' ? "1" : "0") + signature.substring(1));
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard error is captured while the altered cookie is refused, so the assertion after
		// the finally block can check that the signature text never appeared; finally restores the
		// stream even if the exchange fails.
		System.setErr(new PrintStream(log, true));
		try {
			TestClient client = new TestClient("tcp", port);
			client.send(authContent("c-sig", login.getTicket(), tampered, "feed"), client.auth.TCP_AUTH_CONTENT);
			assertEquals(1, ((GeneralResponse) client.next(client.auth)).getStatus());
		} finally {
			System.setErr(err);
		}
		assertFalse(log.toString().contains(signature), "the cookie's signature was logged");

		// A deployment that sets no cryptoSecret accepts no signed cookie.
		int barePort = RelayFixture.freePort();
		DeliveryConfig config = RelayFixture.shippedConfig("relay-nosecret", barePort);
		// An empty AuthEntryConfig on scope feed gives the second relay no cryptoSecret.
		config.getScopes().getScopes().get("feed").setAuthConfig(new AuthEntryConfig());
		Injector bare = RelayFixture.start(config);
		try {
			TestClient client = new TestClient("tcp", barePort);
			// The cookie is the unaltered one, so the refusal comes from the missing secret alone.
			client.authenticate(login, "c-sig", login.getTicket(), "feed");
			assertEquals(1, ((GeneralResponse) client.next(client.auth)).getStatus());
		} finally {
			RelayFixture.stop(bare);
		}
	}

	@Test
	void registrationAndConsumptionFollowFeedUserPermissions() throws Exception {
		TestClient client = authenticated("c-reg");
		StreamRegistryMessageGroup registry = client.registry;
		client.send(new StreamRegistryRequest((byte) 6, Set.of("prices"), StreamRegistryRequest.CONSUMPTION_REQUEST),
				registry.STREAMREGISTRY_REQUEST);
		// Consumption before any registration gets 5 for prices.
		StreamRegistryResponse early = client.next(registry);
		assertEquals(Map.of("prices", 5), early.getStreams());

		client.send(new StreamRegistryRequest((byte) 6, Set.of("prices", "secret"), StreamRegistryRequest.REGISTRATION_REQUEST),
				registry.STREAMREGISTRY_REQUEST);
		StreamRegistryResponse registered = client.next(registry);
		assertEquals(StreamRegistryResponse.REGISTRATION_RESPONSE, registered.getResponseType());
		// Registering prices and secret gives 4 for the granted stream and 5 for the other.
		assertEquals(Map.of("prices", 4, "secret", 5), registered.getStreams());

		client.send(new StreamRegistryRequest((byte) 6, Set.of("prices"), StreamRegistryRequest.CONSUMPTION_REQUEST),
				registry.STREAMREGISTRY_REQUEST);
		StreamRegistryResponse consuming = client.next(registry);
		assertEquals(StreamRegistryResponse.CONSUMPTION_RESPONSE, consuming.getResponseType());
		// After registration, consumption of prices gets 4.
		assertEquals(Map.of("prices", 4), consuming.getStreams());

		client.send(new StreamRegistryRequest((byte) 6, Set.of("prices"), StreamRegistryRequest.DEREGISTRATION_REQUEST),
				registry.STREAMREGISTRY_REQUEST);
		assertEquals(StreamRegistryResponse.DEREGISTRATION_RESPONSE, ((StreamRegistryResponse) client.next(registry)).getResponseType());

		// Type 9 is none of the request types used above, and the registry answers with a general
		// response.
		client.send(new StreamRegistryRequest((byte) 6, Set.of("prices"), 9), registry.STREAMREGISTRY_REQUEST);
		assertEquals(StreamRegistryResponse.GENERAL_RESPONSE, ((StreamRegistryResponse) client.next(registry)).getResponseType());
		client.close();
	}

	@Test
	void ticketRenewalIsAcceptedAndAStaleTicketExpires() throws Exception {
		TestClient client = authenticated("c-ticket");
		TicketRenew renew = new TicketRenew();
		renew.setClientId("c-ticket");
		// A fresh login under the same client id yields the ticket sent in the renewal.
		renew.setNewTicket(RelayFixture.login("alice", "c-ticket").getTicket());
		client.send(renew, client.auth.TICKET_RENEW);
		assertEquals("Ticket Renewed Successfully!", ((GeneralResponse) client.next(client.auth)).getMessage());

		// Logging in again without renewing leaves the relay holding a stale ticket. A later
		// periodic check sends status 2 "Ticket Expired!" and closes the connection.
		RelayFixture.login("alice", "c-ticket");
		GeneralResponse expired = client.next(client.auth);
		assertEquals(2, expired.getStatus());
		assertEquals("Ticket Expired!", expired.getMessage());
		assertClosed(client);
	}

	@Test
	void ticketChecksGoOnAfterASessionStoreReadFails() throws Exception {
		TestClient client = authenticated("c-store");
		// Alice's session file in the stub store is broken for one second, long enough for several
		// 300 ms ticket checks to fail reading it, then restored. The later login must still be
		// caught as expiring the ticket, which shows the checks kept running.
		Path session = SessionStore.stubsDir().resolve("sessions").resolve(SessionStore.findByUser("alice"));
		byte[] stored = Files.readAllBytes(session);
		Files.writeString(session, "_u=\\uZZZZ"); // a malformed escape: reading the session fails
		Thread.sleep(1000);
		Files.write(session, stored);
		RelayFixture.login("alice", "c-store");
		GeneralResponse expired = client.next(client.auth);
		assertNotNull(expired, "the stale ticket was not checked again");
		assertEquals("Ticket Expired!", expired.getMessage());
	}

	@Test
	void idleConnectionsGetKeepAlivesAndRequestsGetAnswers() throws Exception {
		GenericMessageGroup generic = new GenericMessageGroup();
		TestClient client = authenticated("c-alive", generic);
		KeepAliveMessageGroup keepAlive = client.injector.getInstance(KeepAliveMessageGroup.class);
		BlockingQueue<MessageWrapper> consumed = new LinkedBlockingQueue<>();
		// Wraps the keep alive pre-parsing hook and records each message it holds back (returns
		// false for). One recorded message within five seconds shows a keep alive reached the idle
		// client.
		KeepAliveGroupPreParsingHook hook = new KeepAliveGroupPreParsingHook() {
			@Override
			public boolean processUnParsedMessage(MessageWrapper mw) {
				boolean passOn = super.processUnParsedMessage(mw);
				if (!passOn)
					consumed.add(mw);
				return passOn;
			}
		};
		hook.messageGroup(keepAlive);
		client.endPoint().registerPreParsingHook(keepAlive, hook);
		assertNotNull(consumed.poll(5, TimeUnit.SECONDS), "no keep-alive reached the idle client");

		// A keep alive request from the client must be answered with the group's response class,
		// compared by id.
		MessageWrapper answer = client.endPoint().request(new MessageWrapper(new Object(), keepAlive.KEEPALIVE_REQUEST), 2000)
				.get(5, TimeUnit.SECONDS);
		assertEquals(keepAlive.KEEPALIVE_RESPONSE.id(), answer.getMessageClass().id());

		// Nothing on the relay answers a generic STRING message, so the request with its 500
		// argument fails, and get wraps the cause in an ExecutionException.
		ExecutionException unanswered = assertThrows(ExecutionException.class, () -> client.endPoint()
				.request(new MessageWrapper("anyone?", generic.STRING), 500).get(5, TimeUnit.SECONDS));
		assertInstanceOf(RequestException.class, unanswered.getCause());
		client.close();
	}

	/**
	 * Logs alice in under the given client id, opens a TCP client with any extra groups and
	 * authenticates to scope feed. It fails the test unless status is 0.
	 */
	static TestClient authenticated(String clientId, IMessageGroup... moreGroups) throws Exception {
		SessionTicket login = RelayFixture.login("alice", clientId);
		TestClient client = new TestClient("tcp", port, moreGroups);
		client.authenticate(login, clientId, login.getTicket(), "feed");
		assertEquals(0, ((GeneralResponse) client.next(client.auth)).getStatus());
		return client;
	}

	static AuthContent authContent(String clientId, String ticket, String cookie, String scope) {
		AuthContent content = new AuthContent();
		content.setClientId(clientId);
		content.setTicket(ticket);
		content.setSessionData(cookie);
		content.setFeedScope(scope);
		return content;
	}

	/**
	 * Polls every 50 ms for up to five seconds, because the close can arrive after the reply has
	 * been read.
	 */
	static void assertClosed(TestClient client) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (client.endPoint().isConnected() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(client.endPoint().isConnected());
	}
}
