package almerix.service.delivery;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import almerix.database.DatabaseManager;
import almerix.database.FeedUser;
import almerix.lib.streamfinder.SessionFactory;
import almerix.lib.streamfinder.SessionTicket;
import almerix.utility.JacksonConfig;
import almerix.utility.JacksonConfigFormat;

/**
 * Starts relays from the shipped delivery.json on free ports, with the stand-ins' shared folder
 * in a temporary directory, and sets up feed users and logins.
 */
final class RelayFixture {

	static {
		try {
			System.setProperty("almerix.stubs.dir", Files.createTempDirectory("almerix-stubs").toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private RelayFixture() {
	}

	static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The shipped configuration, listening on the given port under the given service id. */
	static DeliveryConfig shippedConfig(String serviceId, int port) {
		DeliveryConfig config = (DeliveryConfig) JacksonConfig.readConfig("delivery.json", "unset.deliveryConfFile",
				DeliveryConfig.class, JacksonConfigFormat.JSON);
		config.setServiceId(serviceId);
		config.getPublisherConfig().getServerConfig().setPort(port);
		config.getSubscriberConfig().getScopes().get("feed").getSfConfig().setServiceId(serviceId);
		config.getScopes().getScopes().get("feed").getAdMuxConfig().setListenOn(List.of("tcp://127.0.0.1:" + port));
		return config;
	}

	static Injector start(DeliveryConfig config) throws InstantiationException {
		return Guice.createInjector(new DeliveryModule(config));
	}

	static void stop(Injector relay) {
		Amalgamate running = relay.getInstance(Amalgamate.class);
		// As when the process ends: its adverts go, then its connections.
		running.getProcessors().forEach(engine -> engine.setConnected(false));
		running.subscriber.stopConsuming();
		running.publisher.stopPublishing();
	}

	/** Stores the feed user with its "<group>:<stream>" entries, once per name. */
	static void feedUser(String name, String... streams) {
		EntityManager em = DatabaseManager.instance().getEM("feed");
		try {
			if (FeedUser.findByUserName(em, name) == null) {
				em.getTransaction().begin();
				em.persist(new FeedUser(name, Set.of(streams)));
				em.getTransaction().commit();
			}
		} finally {
			em.close();
		}
	}

	static SessionTicket login(String user, String clientId) throws Exception {
		return new SessionFactory().makeAuthContent(user, "secret", "file:stubs", clientId).toCompletableFuture().get();
	}
}
