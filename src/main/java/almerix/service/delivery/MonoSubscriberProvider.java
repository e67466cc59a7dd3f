/*
 * Singleton provider whose every get() call returns the one ISubscriber injected at construction.
 */
package almerix.service.delivery;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import almerix.lib.delivery.module.subscriber.ISubscriber;

@Singleton
public class MonoSubscriberProvider implements Provider<ISubscriber> {
	ISubscriber subscriber;
	
	@Inject
	public MonoSubscriberProvider(ISubscriber subscriber){
		this.subscriber = subscriber;
	}
	
	@Override
	public ISubscriber get() {
		return subscriber;
	}

}
