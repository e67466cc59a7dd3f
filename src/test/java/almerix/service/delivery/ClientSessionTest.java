package almerix.service.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.inject.Injector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import almerix.lib.delivery.module.auth.messages.beans.GeneralResponse;
import almerix.lib.streamfinder.SessionTicket;

/** Clients of the relay over TCP: authentication, stream registration and consumption, tickets. */
class ClientSessionTest {

	static int port;
	static Injector relay;

	@BeforeAll
	static void startRelay() throws Exception {
		port = RelayFixture.freePort();
		relay = RelayFixture.start(RelayFixture.shippedConfig("relay-clients", port));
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
		assertEquals(0, response.getStatus(), response.getMessage());
		client.close();
	}
}
