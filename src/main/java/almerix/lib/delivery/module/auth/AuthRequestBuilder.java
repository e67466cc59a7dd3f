/*
 * Turns the session cookie sent in auth content into a token access request. The cookie string is
 * parsed leniently and the first cookie with the configured name is taken. Its value is verified
 * against a signature if the config requires it, and its URL-encoded key-value pairs fill the
 * access token (_at), user name (_u) and, for a session access manager, the session id (_sid). A
 * null result means no matching cookie or a failed signature check.
 */
package almerix.lib.delivery.module.auth;

import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import almerix.lib.access.AccessManager;
import almerix.lib.access.AccessRequestBuilder;
import almerix.lib.access.basic.SessionAccessManager;
import almerix.lib.access.datastructure.AccessRequest;
import almerix.lib.access.playframework.TokenAccessRequest;
import almerix.lib.delivery.module.auth.messages.beans.AuthContent;
import almerix.utility.crypto.Crypto;
import almerix.utility.crypto.HamcSHA1Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auth Request Builder
 * <p>
 * Builds a token access request from the session cookie carried in the auth content.
 * </p>
 *
 *
 */
public class AuthRequestBuilder implements AccessRequestBuilder {

	private static final Logger log = LoggerFactory.getLogger(AuthRequestBuilder.class);

	private AuthContent	original;

	private AuthEntryConfig config;
	
	private Crypto crypto;

	public AuthRequestBuilder(Crypto crypto, AuthEntryConfig config, AuthContent content) {
		setOriginal(content);
		this.config = config;
		this.crypto = crypto;
	}

	public AccessRequest build(AccessManager am) {
		Set<Cookie> cookies = ServerCookieDecoder.LAX.decode(original.getSessionData());

		Cookie toDecode = null;

		for(Cookie c: cookies){
			if(c.name().equals(config.getCookieName())){
				toDecode = c;
				break;
			}
		}

		if(toDecode!= null) {

			Map<String, String> cookieValues = 
					config.isSignedCookie() ?
					decode(toDecode.value())
					:decodeFromMessage(toDecode.value());
			
			// Null here means the signature check failed.
			if(cookieValues == null)
				return null;

			TokenAccessRequest ar = new TokenAccessRequest();

			// A missing key leaves its field null.
			ar.setAccessToken(cookieValues.get("_at"));
			ar.setUsername(cookieValues.get("_u"));
			
			if(am instanceof SessionAccessManager){
				ar.setSessionID(cookieValues.get("_sid"));
			}
			
			return ar;
		}

		return null;
	}

	private Map<String,String> decode(String cookieValue) {
		
		// Splits at the first hyphen only: "abc-x=1-2&y=3" gives signature "abc" and message
		// "x=1-2&y=3". With no hyphen there is only one part, and the result is null.
		String[] arr = cookieValue.split("-", 2);

		if(arr.length < 2)
			return null;
		
		String message = "";
		for(int i =1 ;i < arr.length;i++)
			message = message + arr[i];
		
		String signature = arr[0];
		
		HamcSHA1Context ctx = new HamcSHA1Context(config.getCryptoSecret());
		
		String signed =	crypto.sign(message, ctx);
		
		// A null signature counts as a mismatch, and MessageDigest.isEqual compares without
		// stopping at the first differing byte.
		if(signed != null && MessageDigest.isEqual(
				signed.getBytes(StandardCharsets.UTF_8),
				signature.getBytes(StandardCharsets.UTF_8)))
			return decodeFromMessage(message);
		else{
			log.error("Corrupted cookie detected {}", signature);
			return null;
		}
		
		
	}

	private Map<String, String> decodeFromMessage(String message){
		List<String> arr =  Arrays.asList(message.split("&"));
		
		// Each pair splits at its first '=', so values may contain '='. A part without '=', or a
		// repeated key, throws instead of returning null, and build lets that exception propagate.
		Map<String, String> result = 
				arr.stream().map( x -> x.split("=", 2))
				.map(p -> { 
					try { 
						String key = URLDecoder.decode(p[0],"utf-8");
						String value = URLDecoder.decode(p[1],"utf-8");
						return new String[]{key,value};
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
					
				)
				.collect(Collectors.toMap(p -> p[0], p -> p[1]));
		
		return result;
		
	}

	public AuthContent getOriginal() {
		return original;
	}

	public void setOriginal(AuthContent original) {
		this.original = original;
	}
}
