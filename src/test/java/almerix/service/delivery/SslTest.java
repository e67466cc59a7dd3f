/*
 * Runs one relay that listens on a plain TCP port and an SSL port at once, and checks TLS clients
 * against it. start replaces the shipped server config with a MultiPortServerConfig and enables
 * both transports, and authenticated logs a client in and asserts a zero status. One test covers
 * both a generated self-signed certificate and PEM files. The other checks that a client given a
 * truststore verifies the host name and does not fall back to trusting any certificate.
 */
package almerix.service.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Injector;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import almerix.lib.delivery.api.SslConfig;
import almerix.lib.delivery.module.auth.messages.beans.GeneralResponse;
import almerix.lib.delivery.module.publisher.TransportMode;
import almerix.lib.delivery.module.publisher.server.MultiPortServerConfig;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryRequest;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryResponse;
import almerix.lib.streamfinder.SessionTicket;

/** A relay bound to a plain TCP port and an SSL port through MultiPortServerConfig. */
class SslTest {

	@ParameterizedTest(name = "self-signed: {0}")
	@ValueSource(booleans = { false, true })
	void tlsClientAuthenticatesAndRegistersAndThePlainPortServesTcp(boolean selfSigned) throws Exception {
		// Created in both cases so the finally block can delete it; only the PEM case hands its
		// files to the relay.
		SelfSignedCertificate cert = new SelfSignedCertificate();
		SslConfig ssl = new SslConfig();
		ssl.setEnableSelfSignedCert(selfSigned);
		if (!selfSigned) {
			ssl.setCertificate(cert.certificate().getPath());
			ssl.setPrivateKey(cert.privateKey().getPath());
		}
		int tcpPort = RelayFixture.freePort(), sslPort = RelayFixture.freePort();
		Injector relay = start(selfSigned ? "relay-ssl-self" : "relay-ssl-pem", ssl, tcpPort, sslPort);
		try {
			TestClient secure = authenticated("ssl", sslPort, "s-tls");
			// Group 6 and the stream name match the 6:prices entry that start stores for the feed
			// user, so this registration is allowed.
			secure.send(new StreamRegistryRequest((byte) 6, Set.of("prices"), StreamRegistryRequest.REGISTRATION_REQUEST),
					secure.registry.STREAMREGISTRY_REQUEST);
			assertEquals(Map.of("prices", 4), ((StreamRegistryResponse) secure.next(secure.registry)).getStreams());
			secure.close();

			// The plain port of the same relay must still serve TCP; the client is closed as soon
			// as its login succeeds.
			authenticated("tcp", tcpPort, "s-plain").close();
		} finally {
			RelayFixture.stop(relay);
			cert.delete();
		}
	}

	@Test
	void aClientWithATruststoreChecksTheRelaysNameAndNeverTrustsAnyCertificateInstead() throws Exception {
		// The certificate names localhost, so only connections made to that host name match it.
		SelfSignedCertificate cert = new SelfSignedCertificate("localhost");
		SslConfig ssl = new SslConfig();
		ssl.setCertificate(cert.certificate().getPath());
		ssl.setPrivateKey(cert.privateKey().getPath());
		int sslPort = RelayFixture.freePort();
		Injector relay = start("relay-ssl-trust", ssl, RelayFixture.freePort(), sslPort);
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null makes an empty keystore, and the relay's certificate becomes its only
		// trusted entry.
		trusted.load(null, null);
		trusted.setCertificateEntry("relay", cert.cert());
		Path trustStore = Files.createTempFile("trust", ".p12");
		try (OutputStream out = Files.newOutputStream(trustStore)) {
			trusted.store(out, "secret".toCharArray());
		}
		SslConfig client = new SslConfig();
		client.setTrustStore(trustStore.toString());
		client.setTrustStorePassword("secret");
		try {
			// Connecting by the name the certificate carries passes the name check, and the login
			// succeeds.
			authenticated(new TestClient("ssl", "localhost", sslPort, client), "t-name").close();
			TestClient byAddress = new TestClient("ssl", "127.0.0.1", sslPort, client);
			byAddress.authenticate(RelayFixture.login("alice", "t-addr"), "t-addr", "none", "feed");
			// By address the name check fails, so no auth answer arrives within the five-second
			// wait and next returns null.
			assertNull(byAddress.next(byAddress.auth), "the certificate names localhost, not 127.0.0.1");
			byAddress.close();

			// With the truststore path unusable, even enabling self-signed trust must not make the
			// client trust any certificate; building the client throws instead.
			client.setTrustStore(trustStore + ".missing");
			client.setEnableSelfSignedCert(true);
			assertThrows(RuntimeException.class, () -> new TestClient("ssl", "localhost", sslPort, client));
		} finally {
			RelayFixture.stop(relay);
			cert.delete();
		}
	}

	/**
	 * The shipped server config is replaced, so both ports and the SSL settings come from the
	 * MultiPortServerConfig. The feed user is stored after the relay starts; feedUser stores each
	 * name once, so later calls add nothing.
	 */
	static Injector start(String serviceId, SslConfig ssl, int tcpPort, int sslPort) throws Exception {
		DeliveryConfig config = RelayFixture.shippedConfig(serviceId, tcpPort);
		MultiPortServerConfig server = new MultiPortServerConfig();
		server.setTcpPort(tcpPort);
		server.setSslPort(sslPort);
		server.setSslConfig(ssl);
		config.getPublisherConfig().setServerConfig(server);
		config.getPublisherConfig().setSupportedTransport(EnumSet.of(TransportMode.TCP, TransportMode.SSL));
		Injector relay = RelayFixture.start(config);
		RelayFixture.feedUser("alice", "6:prices");
		return relay;
	}

	static TestClient authenticated(String transport, int port, String clientId) throws Exception {
		return authenticated(new TestClient(transport, port), clientId);
	}

	static TestClient authenticated(TestClient client, String clientId) throws Exception {
		SessionTicket login = RelayFixture.login("alice", clientId);
		client.authenticate(login, clientId, login.getTicket(), "feed");
		// Zero is the status every successful login in these tests asserts; the client id labels a
		// failing assertion.
		assertEquals(0, ((GeneralResponse) client.next(client.auth)).getStatus(), clientId + " auth");
		return client;
	}
}
