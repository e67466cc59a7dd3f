/*
 * Stand-in for the maker's access library (almerix.lib.access), which is not available here.
 * Gives the access manager of a name; the session access manager is the only one.
 */
package almerix.lib.access;

import almerix.lib.access.basic.SessionAccessManager;
import almerix.lib.session.SessionModelFactory;

public class AccessManagerFactory {

	private final AccessManager sessionAccessManager;

	public AccessManagerFactory(SessionModelFactory sessions) {
		this.sessionAccessManager = new SessionAccessManager(sessions);
	}

	/** The access manager of that name; a null or unknown name gives the session access manager. */
	public AccessManager getAM(String name) {
		return sessionAccessManager;
	}
}
