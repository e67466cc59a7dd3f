/*
 * Stand-in for the maker's session library (almerix.lib.session), which is not available here.
 * Reads the values of one stored session (see SessionStore) by key.
 */
package almerix.lib.session;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class AsyncSessionAccessor {

	private final String sessionId;

	public AsyncSessionAccessor(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * The value stored under the key in this session, read afresh from the store on the calling
	 * thread. The stage is always a CompletableFuture: completed with the value, with null when the
	 * session or the key is absent, or exceptionally when the store cannot be read.
	 */
	public CompletionStage<String> read(String key) {
		try {
			Properties values = SessionStore.load(sessionId);
			return CompletableFuture.completedFuture(values == null ? null : values.getProperty(key));
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}
}
