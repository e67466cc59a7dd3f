/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * The session part of a login: session id, access token, the Cookie header value and an error (null when none).
 */
package almerix.lib.streamfinder;

public class SessionToken {

	private final String sessionId;
	private final String accessToken;
	private final String cookie;
	private final String error;

	public SessionToken(String sessionId, String accessToken, String cookie, String error) {
		this.sessionId = sessionId;
		this.accessToken = accessToken;
		this.cookie = cookie;
		this.error = error;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** The Cookie header value, e.g. {@code PLAY_SESSION=<hex hmac>-_u=..&_at=..&_sid=..}. */
	public String getCookie() {
		return cookie;
	}

	public String getError() {
		return error;
	}
}
