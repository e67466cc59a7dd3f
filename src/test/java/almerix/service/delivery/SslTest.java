package almerix.service.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Injector;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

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
		SelfSignedCertificate cert = new SelfSignedCertificate();
		SslConfig ssl = new SslConfig();
		ssl.setEnableSelfSignedCert(selfSigned);
		if (!selfSigned) {
			ssl.setCertificate(cert.certificate().getPath());
			ssl.setPrivateKey(cert.privateKey().getPath());
		}
		int tcpPort = RelayFixture.freePort(), sslPort = RelayFixture.freePort();
		DeliveryConfig config = RelayFixture.shippedConfig(selfSigned ? "relay-ssl-self" : "relay-ssl-pem", tcpPort);
		MultiPortServerConfig server = new MultiPortServerConfig();
		server.setTcpPort(tcpPort);
		server.setSslPort(sslPort);
		server.setSslConfig(ssl);
		config.getPublisherConfig().setServerConfig(server);
		config.getPublisherConfig().setSupportedTransport(EnumSet.of(TransportMode.TCP, TransportMode.SSL));
		Injector relay = RelayFixture.start(config);
		RelayFixture.feedUser("alice", "6:prices");
		try {
			TestClient secure = authenticated("ssl", sslPort, "s-tls");
			secure.send(new StreamRegistryRequest((byte) 6, Set.of("prices"), StreamRegistryRequest.REGISTRATION_REQUEST),
					secure.registry.STREAMREGISTRY_REQUEST);
			assertEquals(Map.of("prices", 4), ((StreamRegistryResponse) secure.next(secure.registry)).getStreams());
			secure.close();

			authenticated("tcp", tcpPort, "s-plain").close();
		} finally {
			RelayFixture.stop(relay);
			cert.delete();
		}
	}

	static TestClient authenticated(String transport, int port, String clientId) throws Exception {
		SessionTicket login = RelayFixture.login("alice", clientId);
		TestClient client = new TestClient(transport, port);
		client.authenticate(login, clientId, login.getTicket(), "feed");
		assertEquals(0, ((GeneralResponse) client.next(client.auth)).getStatus(), transport + " auth on " + port);
		return client;
	}
}
