/*
 * Stand-in for the maker's utility library (almerix.utility.crypto), which is not available here.
 * The secret key for Crypto's HMAC-SHA1 signatures.
 */
package almerix.utility.crypto;

public class HamcSHA1Context {

	private final String secret;

	public HamcSHA1Context(String secret) {
		this.secret = secret;
	}

	String getSecret() {
		return secret;
	}
}
