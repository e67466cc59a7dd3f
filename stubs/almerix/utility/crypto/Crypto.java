/*
 * Stand-in for the maker's utility library (almerix.utility.crypto), which is not available here.
 * Signs messages: lowercase hex HMAC-SHA1 of the UTF-8 message with the context's secret.
 */
package almerix.utility.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Crypto {

	private static final Logger log = LoggerFactory.getLogger(Crypto.class);

	private static final String ALGORITHM = "HmacSHA1";

	public Crypto() {
	}

	/** The hex HMAC-SHA1 of message, or null when the message or secret is missing or signing fails. */
	public String sign(String message, HamcSHA1Context ctx) {
		if (message == null || ctx == null || ctx.getSecret() == null || ctx.getSecret().isEmpty()) {
			log.error("Cannot sign: message or secret missing");
			return null;
		}
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(ctx.getSecret().getBytes(StandardCharsets.UTF_8), ALGORITHM));
			return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			log.error("Cannot sign message", e);
			return null;
		}
	}
}
