package almerix.lib.delivery.module.subscriber;

import com.google.inject.Binder;

import almerix.lib.delivery.core.CommonDependencies;
import almerix.lib.streamfinder.StreamfinderModule;

/**
 * This is intended to be run in a stand-alone Jar. This will install required
 * modules such as StreamfinderModule and CommonDependencies
 */
public class StandAloneSubscriberModule extends DefaultSubscriberModule {

	public StandAloneSubscriberModule() {
		super();
	}

	public StandAloneSubscriberModule(SubscriberConfig subscriberConfig) {
		super(subscriberConfig);
	}

	/**
	 * Installs StreamfinderModule and CommonDependencies after the default subscriber bindings, so
	 * this module alone supplies everything a stand-alone jar needs.
	 */
	@Override
	public void configure(Binder binder) {
		super.configure(binder);
		binder.install(new StreamfinderModule());
		binder.install(new CommonDependencies());
	}
}
