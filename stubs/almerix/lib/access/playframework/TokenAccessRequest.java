/*
 * Stand-in for the maker's access library (almerix.lib.access), which is not available here.
 * An access request carrying what a sign-in cookie holds: user, access token and session id.
 */
package almerix.lib.access.playframework;

import almerix.lib.access.datastructure.AccessRequest;

public class TokenAccessRequest implements AccessRequest {

	private String accessToken;
	private String username;
	private String sessionID;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
}
