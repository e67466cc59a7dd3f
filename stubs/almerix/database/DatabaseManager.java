/*
 * Stand-in for the maker's database library (almerix.database), which is not available here.
 * Hands out JPA EntityManagers: one EntityManagerFactory per persistence unit, made when first asked for.
 * By default each unit is an H2 file database named after the unit in the stand-ins' shared folder;
 * system properties almerix.db.url, almerix.db.user and almerix.db.password point every unit elsewhere
 * (e.g. PostgreSQL or MariaDB, whose driver must then be on the classpath).
 */
package almerix.database;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import almerix.lib.session.SessionStore;

public class DatabaseManager {

	private static final Logger log = LoggerFactory.getLogger(DatabaseManager.class);

	/** The unit used when no unit name is given (see META-INF/persistence.xml). */
	public static final String DEFAULT_UNIT = "delivery";

	private static final DatabaseManager INSTANCE = new DatabaseManager();

	private final Map<String, EntityManagerFactory> factories = new ConcurrentHashMap<>();

	private DatabaseManager() {
	}

	/** The one shared manager. */
	public static DatabaseManager instance() {
		return INSTANCE;
	}

	/** A new EntityManager of the default unit; the caller closes it. */
	public EntityManager getEM() {
		return getEM(DEFAULT_UNIT);
	}

	/** A new EntityManager of the named unit (null or blank: the default unit); the caller closes it. */
	public EntityManager getEM(String unitName) {
		String unit = unitName == null || unitName.isBlank() ? DEFAULT_UNIT : unitName.trim();
		return factories.computeIfAbsent(unit, DatabaseManager::createFactory).createEntityManager();
	}

	private static EntityManagerFactory createFactory(String unit) {
		Map<String, Object> props = new HashMap<>();
		String url = System.getProperty("almerix.db.url");
		if (url == null || url.isBlank()) {
			Path dir = SessionStore.stubsDir().toAbsolutePath();
			try {
				Files.createDirectories(dir);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			url = "jdbc:h2:file:" + dir.resolve(unit) + ";AUTO_SERVER=TRUE";
		}
		props.put("javax.persistence.jdbc.url", url);
		String user = System.getProperty("almerix.db.user");
		if (user != null)
			props.put("javax.persistence.jdbc.user", user);
		String password = System.getProperty("almerix.db.password");
		if (password != null)
			props.put("javax.persistence.jdbc.password", password);
		log.info("Opening persistence unit {} at {}", unit, url);
		return Persistence.createEntityManagerFactory(unit, props);
	}
}
