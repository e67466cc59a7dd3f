/*
 * Assisted-inject factory: callers pass only the scope config, and Guice supplies the other
 * constructor arguments.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.assistedinject.Assisted;

public interface AuthenticationSupervisorFactory {
    AuthenticationSupervisor create(@Assisted("scopeConfig") ScopedSubscriberConfig scopeConfig);
}
