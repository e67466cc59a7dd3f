/*
 * Checks that a relay built from the shipped delivery configuration starts and accepts TCP
 * connections on its port, also when its processor list is null, and that a missing configuration
 * file is reported with a fixed message.
 */
package almerix.service.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Injector;

import java.net.Socket;

import org.junit.jupiter.api.Test;

class RelayNodeTest {

	@Test
	void relayStartsFromShippedConfigAndAcceptsTcp() throws Exception {
		int port = RelayFixture.freePort();
		Injector relay = RelayFixture.start(RelayFixture.shippedConfig("relay-start", port));
		try (Socket socket = new Socket("127.0.0.1", port)) {
			assertEquals(port, socket.getPort());
		} finally {
			RelayFixture.stop(relay);
		}
	}

	@Test
	void relayStartsWithoutProcessors() throws Exception {
		int port = RelayFixture.freePort();
		DeliveryConfig config = RelayFixture.shippedConfig("relay-bare", port);
		// With a null processor list the relay must still start and accept connections on its
		// port.
		config.setProcessors(null);
		Injector relay = RelayFixture.start(config);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			assertEquals(port, socket.getPort());
		} finally {
			RelayFixture.stop(relay);
		}
	}

	@Test
	void missingConfigIsReported() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> DeliveryModule.searchForConfig("no-such-delivery.json", "unset.deliveryConfFile"));
		// The message is compared exactly, so any change to its wording breaks this test.
		assertEquals("Cannot find delivery configuration!! Please check class path", e.getMessage());
	}
}
