/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * The result of a login (SessionFactory.makeAuthContent): the session token's parts plus the client's ticket.
 */
package almerix.lib.streamfinder;

public class SessionTicket {

	private final String sessionId;
	private final String accessToken;
	private final String cookie;
	private final String ticket;
	private final String error;

	public SessionTicket(String sessionId, String accessToken, String cookie, String ticket, String error) {
		this.sessionId = sessionId;
		this.accessToken = accessToken;
		this.cookie = cookie;
		this.ticket = ticket;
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

	/** The ticket stored in the session for the client that logged in. */
	public String getTicket() {
		return ticket;
	}

	public String getError() {
		return error;
	}
}
