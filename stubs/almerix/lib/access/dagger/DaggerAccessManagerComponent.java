/*
 * Stand-in for the maker's access library (almerix.lib.access), which is not available here.
 * The hand-written access manager component: builds the access manager factory on the session
 * component's session accessor factory (no Dagger).
 */
package almerix.lib.access.dagger;

import almerix.lib.access.AccessManagerFactory;
import almerix.lib.session.dagger.SessionComponent;

public final class DaggerAccessManagerComponent {

	private final AccessManagerFactory factory;

	private DaggerAccessManagerComponent(SessionComponent sessionComp) {
		this.factory = new AccessManagerFactory(sessionComp.factory());
	}

	public static Builder builder() {
		return new Builder();
	}

	/** The access manager factory; the same instance on every call. */
	public AccessManagerFactory factory() {
		return factory;
	}

	public static final class Builder {

		private SessionComponent sessionComp;

		private Builder() {
		}

		public Builder sessionComp(SessionComponent sessionComp) {
			this.sessionComp = sessionComp;
			return this;
		}

		/** @throws IllegalStateException when no session component was given */
		public DaggerAccessManagerComponent build() {
			if (sessionComp == null)
				throw new IllegalStateException(SessionComponent.class.getCanonicalName() + " must be set");
			return new DaggerAccessManagerComponent(sessionComp);
		}
	}
}
