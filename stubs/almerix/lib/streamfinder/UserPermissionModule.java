/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * Guice binding of the feed users' stream permissions (UserRepository).
 */
package almerix.lib.streamfinder;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class UserPermissionModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(UserRepository.class).in(Singleton.class);
	}
}
