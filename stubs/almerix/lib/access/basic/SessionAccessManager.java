/*
 * Stand-in for the maker's access library (almerix.lib.access), which is not available here.
 * Signed in means: the request's session id names a stored session (see SessionStore) whose
 * user (_u) and access token (_at) are the request's.
 */
package almerix.lib.access.basic;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import almerix.lib.access.AccessManager;
import almerix.lib.access.datastructure.AccessRequest;
import almerix.lib.access.playframework.TokenAccessRequest;
import almerix.lib.session.AsyncSessionAccessor;
import almerix.lib.session.SessionModelFactory;
import almerix.lib.session.SessionStore;

public class SessionAccessManager implements AccessManager {

	private final SessionModelFactory sessions;

	public SessionAccessManager(SessionModelFactory sessions) {
		this.sessions = sessions;
	}

	/**
	 * True when the request is a TokenAccessRequest whose session is stored with the request's
	 * user and access token; completes exceptionally when the store cannot be read.
	 */
	@Override
	public CompletionStage<Boolean> isLoggedIn(AccessRequest request) {
		try {
			return CompletableFuture.completedFuture(matches(request));
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	/** The accessor of the request's session when the user is signed in, else null. */
	@Override
	public CompletionStage<AsyncSessionAccessor> getLoginSession(AccessRequest request) {
		try {
			return CompletableFuture.completedFuture(
					matches(request) ? sessions.create(((TokenAccessRequest) request).getSessionID()) : null);
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	private static boolean matches(AccessRequest request) {
		if (!(request instanceof TokenAccessRequest))
			return false;
		TokenAccessRequest tr = (TokenAccessRequest) request;
		if (tr.getUsername() == null || tr.getAccessToken() == null)
			return false;
		Properties session = SessionStore.load(tr.getSessionID());
		return session != null && tr.getUsername().equals(session.getProperty("_u"))
				&& tr.getAccessToken().equals(session.getProperty("_at"));
	}
}
