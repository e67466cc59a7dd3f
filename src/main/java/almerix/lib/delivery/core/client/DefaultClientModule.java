/*
 * Guice module that binds IClient to DefaultClient and generates both assisted factories; whoever
 * installs it must also bind IEPEventDispatcher, which requireBinding checks.
 */
package almerix.lib.delivery.core.client;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import almerix.lib.delivery.api.IClient;
import almerix.lib.delivery.api.events.IEPEventDispatcher;
import almerix.lib.delivery.core.EndPointFactory;

public class DefaultClientModule extends AbstractModule {

	@Override
	public void configure() {
		bind(IClient.class).to(DefaultClient.class);
		requireBinding(IEPEventDispatcher.class);
		install(new FactoryModuleBuilder().build(ClientEndPointMonitorFactory.class));
		install(new FactoryModuleBuilder().build(EndPointFactory.class));
	}
}
