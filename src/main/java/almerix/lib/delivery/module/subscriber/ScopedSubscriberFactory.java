/*
 * Guice assisted factory that builds a ScopedSubscriber for a scope name.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.assistedinject.Assisted;

public interface ScopedSubscriberFactory {
	
	  ScopedSubscriber create(@Assisted("scope") String scope);
}
