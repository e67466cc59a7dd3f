/*
 * Guice assisted factory whose @Assisted names match DiscoverySupervisor's constructors; the
 * one-argument form builds an unscoped discoverer.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.assistedinject.Assisted;

public interface DiscoverySupervisorFactory {
    DiscoverySupervisor create(@Assisted("scopeConfig") ScopedSubscriberConfig scopeConfig);
    DiscoverySupervisor create(@Assisted("scopeConfig") ScopedSubscriberConfig scopeConfig,
                               @Assisted("scope") String scope);
}
