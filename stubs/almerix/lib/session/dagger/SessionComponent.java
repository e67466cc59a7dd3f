/*
 * Stand-in for the maker's session library (almerix.lib.session), which is not available here.
 * The session component: hands out the session accessor factory (hand-written, no Dagger).
 */
package almerix.lib.session.dagger;

import almerix.lib.session.SessionModelFactory;

public interface SessionComponent {

	/** The factory of session accessors; the same instance on every call. */
	SessionModelFactory factory();
}
