/*
 * Stand-in for the maker's session library (almerix.lib.session), which is not available here.
 * Gives the accessor of a stored session by its id.
 */
package almerix.lib.session;

public class SessionModelFactory {

	/** The accessor of the session with that id; it reads null while no such session is stored. */
	public AsyncSessionAccessor create(String sessionId) {
		return new AsyncSessionAccessor(sessionId);
	}
}
