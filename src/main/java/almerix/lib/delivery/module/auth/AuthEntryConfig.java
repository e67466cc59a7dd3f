/*
 * Mutable settings read when an access request is built from a session cookie: the name of the
 * cookie to look for, whether its value is signed, and the secret used to check that signature.
 */
package almerix.lib.delivery.module.auth;

/**
 * Config for Access Mgmt
 *
 */
public class AuthEntryConfig {

	private String accessManagerName;
	private String cookieName;
	private String cryptoSecret;
	/**
	 * A format string with one %s slot.
	 */
	private String ticketPattern;
	/**
	 * When true, the cookie value must be a signature, a hyphen and then the message, and it is
	 * rejected if the signature does not match. When false, the value is read directly as
	 * key-value pairs.
	 */
	private boolean signedCookie;

	/**
	 * Defaults: no access manager name, signed cookies expected, and no secret until
	 * setCryptoSecret sets one (the shipped delivery.json does); without one no cookie verifies.
	 */
	public AuthEntryConfig() {
		setAccessManagerName(null);
		setCookieName("PLAY_SESSION");
		setTicketPattern("_dt_%s");
		setCryptoSecret(null);
		setSignedCookie(true);
	}

	public String getAccessManagerName() {
		return accessManagerName;
	}
	public void setAccessManagerName(String accessManagerName) {
		this.accessManagerName = accessManagerName;
	}
	public String getCookieName() {
		return cookieName;
	}
	public void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}
	public String getTicketPattern() {
		return ticketPattern;
	}
	public void setTicketPattern(String ticketPattern) {
		this.ticketPattern = ticketPattern;
	}
	public String getCryptoSecret() {
		return cryptoSecret;
	}
	public void setCryptoSecret(String cryptoSecret) {
		this.cryptoSecret = cryptoSecret;
	}
	public boolean isSignedCookie() {
		return signedCookie;
	}
	public void setSignedCookie(boolean signedCookie) {
		this.signedCookie = signedCookie;
	}
	@Override
	public String toString() {
		return "AuthEntryConfig [accessManagerName=" + accessManagerName + ", cookieName=" + cookieName
				+ ", cryptoSecret=" + cryptoSecret + ", ticketPattern=" + ticketPattern + ", signedCookie="
				+ signedCookie + "]";
	}
}
