/*
 * Guice module that wires the subscriber graph: client, router and transport implementations, the
 * assisted factories for the subscriber's helpers, and ISubscriber as a singleton Subscriber.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.delivery.api.IClient;
import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.core.CoreComponentFactory;
import almerix.lib.delivery.core.ssl.SecureClientModule;
import almerix.lib.delivery.core.tcp.DefaultRouterModule;
import almerix.lib.delivery.core.tcp.DefaultTransportModule;
import almerix.lib.delivery.core.tcp.TCPRouter;
import almerix.lib.delivery.core.tcp.TCPTransport;
import almerix.lib.delivery.module.ModuleUtility;

public class DefaultSubscriberModule implements Module{
	
	private SubscriberConfig subscriberConfig;

	public DefaultSubscriberModule(){
	}
	
	public DefaultSubscriberModule(SubscriberConfig subscriberConfig){
		this();
		this.subscriberConfig = subscriberConfig;
	}

	public void configure(Binder binder) {
		
		// Only with a config are the config and the five-thread named pool bound under
		// SUBSCRIBER_EXECUTOR, which is the name ConnectionSupervisor's constructor asks for.
		// Without a config the SSL module is given null.
		if(subscriberConfig != null){
			binder.bind(SubscriberConfig.class).toInstance(subscriberConfig);

			ScheduledExecutorService executor = Executors.newScheduledThreadPool(5,
					ModuleUtility.getNamedThreadFactory("delivery-subscriber-executor-%d"));
			binder.bind(ScheduledExecutorService.class)
				.annotatedWith(Names.named("SUBSCRIBER_EXECUTOR"))
				.toInstance(executor);
			binder.install(new SecureClientModule(subscriberConfig.getSslConfig()));
		}else {
			binder.install(new SecureClientModule(null));
		}

		// ClientFactory.create returns TransportAwareClient instances built with the assisted
		// arguments.
		binder.install(new FactoryModuleBuilder()
				.implement(IClient.class, TransportAwareClient.class)
				.build(ClientFactory.class));

		binder.install(new DefaultTransportModule());
		binder.install(new DefaultRouterModule());

		// CoreComponentFactory produces TCPRouter and TCPTransport for IRouter and ITransport.
		binder.install(new FactoryModuleBuilder()
				.implement(IRouter.class, TCPRouter.class)
				.implement(ITransport.class, TCPTransport.class)
				.build(CoreComponentFactory.class));
		
		binder.install(new FactoryModuleBuilder()
				.build(ConcreteTransportFactory.class));

		binder.install(new FactoryModuleBuilder()
				.build(ScopedSubscriberFactory.class));
		
		binder.install(new FactoryModuleBuilder()
				.build(AuthenticationSupervisorFactory.class));
		
		binder.install(new FactoryModuleBuilder()
				.build(DiscoverySupervisorFactory.class));

		binder.bind(ISubscriber.class)
			.to(Subscriber.class)
			.in(Singleton.class);
	}
}
