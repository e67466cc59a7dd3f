/*
 * Private Guice module that installs the router, transport and publisher modules with the given
 * PublisherConfig. Only IPublisher is exposed, so the router and transport bindings stay invisible
 * to the parent injector and cannot clash with bindings there.
 */
package almerix.service.delivery;

import com.google.inject.PrivateModule;

import almerix.lib.delivery.core.tcp.DefaultRouterModule;
import almerix.lib.delivery.core.tcp.DefaultTransportModule;
import almerix.lib.delivery.module.publisher.DefaultPublisherModule;
import almerix.lib.delivery.module.publisher.IPublisher;
import almerix.lib.delivery.module.publisher.PublisherConfig;

public class PublisherPrivateModule extends PrivateModule {
	private PublisherConfig conf;
	public PublisherPrivateModule(PublisherConfig config) {
		conf = config;
	}
	
	@Override
	protected void configure() {
		//TODO we make the choice of publishing
		install(new DefaultRouterModule());
		install(new DefaultTransportModule());
		install(new DefaultPublisherModule(conf));
		expose(IPublisher.class);
	}
}
