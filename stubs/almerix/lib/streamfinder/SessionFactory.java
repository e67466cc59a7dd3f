/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * The login: writes the user's session (access token, the client's ticket) into the shared session store
 * and returns the signed PLAY_SESSION cookie that the relays' AuthRequestBuilder accepts.
 */
package almerix.lib.streamfinder;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import almerix.lib.session.SessionStore;
import almerix.utility.crypto.Crypto;
import almerix.utility.crypto.HamcSHA1Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * There is no login server here: the password and the discovery URL are not checked. The cookie
 * is signed with the secret of system property {@code almerix.stubs.secret} (default: the
 * cryptoSecret of the relay's shipped delivery.json).
 */
public class SessionFactory {

	private static final Logger log = LoggerFactory.getLogger(SessionFactory.class);

	private static final String SECRET_PROPERTY = "almerix.stubs.secret";
	private static final String DEFAULT_SECRET = "CHANGE DEFAULT SECRETE, PLEASE!";
	private static final String COOKIE_NAME = "PLAY_SESSION";
	private static final String TICKET_PATTERN = "_dt_%s";

	/** Guards the session read-modify-write within this process; a file lock guards it between processes. */
	private static final Object LOCK = new Object();

	private final Crypto crypto = new Crypto();
	private final SecureRandom random = new SecureRandom();

	/**
	 * Logs the user in for that client: reuses the user's stored session and its access token (or
	 * creates one with a fresh access token) and stores a fresh ticket under {@code _dt_<clientId>}. The stage fails
	 * when username or clientId is missing, the store cannot be written or signing fails.
	 */
	public CompletionStage<SessionTicket> makeAuthContent(String username, String password, String url,
			String clientId) {
		try {
			if (username == null || username.isBlank() || clientId == null || clientId.isBlank())
				throw new IllegalArgumentException("username and clientId are needed to log in");
			return CompletableFuture.completedFuture(login(username, clientId));
		} catch (Exception e) {
			log.error("Login of {} (client {}) at {} failed", username, clientId, url, e);
			return CompletableFuture.failedFuture(e);
		}
	}

	private SessionTicket login(String username, String clientId) throws IOException {
		String sessionId;
		String accessToken;
		String ticket = newToken();
		synchronized (LOCK) {
			Path dir = Files.createDirectories(SessionStore.stubsDir());
			try (FileChannel channel = FileChannel.open(dir.resolve("sessions.lock"), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
				sessionId = SessionStore.findByUser(username);
				Properties session = sessionId == null ? null : SessionStore.load(sessionId);
				if (session == null) {
					sessionId = newToken();
					session = new Properties();
					session.setProperty("_u", username);
					session.setProperty("_at", newToken());
				}
				accessToken = session.getProperty("_at");
				session.setProperty(String.format(TICKET_PATTERN, clientId), ticket);
				SessionStore.save(sessionId, session);
			}
		}
		String message = "_u=" + encode(username) + "&_at=" + encode(accessToken) + "&_sid=" + encode(sessionId);
		String signature = crypto.sign(message,
				new HamcSHA1Context(System.getProperty(SECRET_PROPERTY, DEFAULT_SECRET)));
		if (signature == null)
			throw new IllegalStateException("Unable to sign the session cookie");
		log.info("Logged in {} for client {} (session {})", username, clientId, sessionId);
		return new SessionTicket(sessionId, accessToken, COOKIE_NAME + "=" + signature + "-" + message, ticket, null);
	}

	/** Random, URL- and file-name-safe ([A-Za-z0-9_-]). */
	private String newToken() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
