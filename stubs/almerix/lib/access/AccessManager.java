/*
 * Stand-in for the maker's access library (almerix.lib.access), which is not available here.
 * Decides whether an access request belongs to a signed-in user and gives that user's session.
 */
package almerix.lib.access;

import java.util.concurrent.CompletionStage;

import almerix.lib.access.datastructure.AccessRequest;
import almerix.lib.session.AsyncSessionAccessor;

public interface AccessManager {

	/** Whether the request belongs to a signed-in user. */
	CompletionStage<Boolean> isLoggedIn(AccessRequest request);

	/** The session of the signed-in user of the request, or null when there is none. */
	CompletionStage<AsyncSessionAccessor> getLoginSession(AccessRequest request);
}
