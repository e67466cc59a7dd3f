/*
 * Stand-in for the maker's session library (almerix.lib.session), which is not available here.
 * The session store: a folder shared by every process on this machine (system property
 * almerix.stubs.dir, default <java.io.tmpdir>/almerix-stubs), one properties file per session.
 */
package almerix.lib.session;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

public final class SessionStore {

	private SessionStore() {
	}

	/** The shared folder of the stand-ins (sessions, adverts, database files). */
	public static Path stubsDir() {
		return Paths.get(System.getProperty("almerix.stubs.dir",
				Paths.get(System.getProperty("java.io.tmpdir"), "almerix-stubs").toString()));
	}

	static Path sessionsDir() throws IOException {
		return Files.createDirectories(stubsDir().resolve("sessions"));
	}

	/** The session's values, or null when no such session is stored. */
	public static synchronized Properties load(String sessionId) {
		if (sessionId == null || !sessionId.matches("[A-Za-z0-9_-]+"))
			return null;
		try (Reader in = Files.newBufferedReader(sessionsDir().resolve(sessionId), StandardCharsets.UTF_8)) {
			Properties p = new Properties();
			p.load(in);
			return p;
		} catch (NoSuchFileException e) {
			return null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the session's values whole, replacing the file atomically. */
	public static synchronized void save(String sessionId, Properties values) {
		try {
			Path dir = sessionsDir();
			Path tmp = Files.createTempFile(dir, sessionId, ".tmp");
			try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
				values.store(out, null);
			}
			Files.move(tmp, dir.resolve(sessionId), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The id of a stored session of the user, or null. */
	public static synchronized String findByUser(String username) {
		try (Stream<Path> files = Files.list(sessionsDir())) {
			return files.map(f -> f.getFileName().toString()).filter(id -> !id.endsWith(".tmp"))
					.filter(id -> {
						Properties p = load(id);
						return p != null && username.equals(p.getProperty("_u"));
					}).findFirst().orElse(null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
