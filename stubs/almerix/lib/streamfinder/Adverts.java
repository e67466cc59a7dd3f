/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * The advert folder (<stubs dir>/adverts) shared by Advertiser and Discoverer: one JSON file per service id and scope.
 */
package almerix.lib.streamfinder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import almerix.lib.session.SessionStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes advert files. A file names the advertising process (pid); adverts of processes
 * that are no longer running are left out, so a crashed relay's adverts do not linger.
 */
final class Adverts {

	private static final Logger log = LoggerFactory.getLogger(Adverts.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final String SUFFIX = ".json";

	/** One advertised stream. */
	record AdvertisedStream(byte group, String stream, int level) {
	}

	/** The whole state of one advertiser: visible to discoverers only while connected. */
	record Advert(String serviceId, String scope, long pid, boolean connected, List<String> urls,
			List<AdvertisedStream> streams) {
	}

	private Adverts() {
	}

	static Path dir() throws IOException {
		return Files.createDirectories(SessionStore.stubsDir().resolve("adverts"));
	}

	/** Replaces the advertiser's file atomically. */
	static void write(Advert advert) {
		String name = URLEncoder.encode(advert.serviceId(), StandardCharsets.UTF_8) + "@"
				+ URLEncoder.encode(advert.scope() == null ? "" : advert.scope(), StandardCharsets.UTF_8);
		try {
			Path dir = dir();
			Path tmp = Files.createTempFile(dir, "advert", ".tmp");
			try {
				MAPPER.writeValue(tmp.toFile(), advert);
				Files.move(tmp, dir.resolve(name + SUFFIX), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} finally {
				Files.deleteIfExists(tmp);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The adverts of running processes, connected or not; unreadable files are skipped. */
	static List<Advert> readAll() {
		List<Advert> adverts = new ArrayList<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir(), "*" + SUFFIX)) {
			for (Path file : files) {
				try {
					Advert advert = MAPPER.readValue(file.toFile(), Advert.class);
					if (isRunning(advert.pid()))
						adverts.add(advert);
				} catch (NoSuchFileException e) {
					// replaced or removed while listing
				} catch (IOException e) {
					log.debug("Skipping unreadable advert file {}: {}", file, e.toString());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return adverts;
	}

	private static boolean isRunning(long pid) {
		return pid == ProcessHandle.current().pid()
				|| ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}
}
