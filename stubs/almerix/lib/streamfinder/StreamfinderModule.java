/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * Guice bindings of the streamfinder: the advertiser and discoverer factories and the login.
 */
package almerix.lib.streamfinder;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class StreamfinderModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(AdvertiserFactory.class).in(Singleton.class);
		bind(DiscovererFactory.class).in(Singleton.class);
		bind(SessionFactory.class).in(Singleton.class);
	}
}
