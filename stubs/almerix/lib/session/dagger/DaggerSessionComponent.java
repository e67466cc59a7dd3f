/*
 * Stand-in for the maker's session library (almerix.lib.session), which is not available here.
 * The hand-written session component, holding one session accessor factory.
 */
package almerix.lib.session.dagger;

import almerix.lib.session.SessionModelFactory;

public final class DaggerSessionComponent implements SessionComponent {

	private final SessionModelFactory factory = new SessionModelFactory();

	private DaggerSessionComponent() {
	}

	public static SessionComponent create() {
		return new DaggerSessionComponent();
	}

	@Override
	public SessionModelFactory factory() {
		return factory;
	}
}
