/*
 * Builds two assisted-inject factories with Guice. ServerEndPointMonitorFactory creates monitors
 * from its call arguments, and EndPointFactory's EndPoint result is supplied by ServerEndPoint.
 */
package almerix.lib.delivery.core.server;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import almerix.lib.delivery.core.EndPoint;
import almerix.lib.delivery.core.EndPointFactory;

public class DefaultServerModule extends AbstractModule {

    @Override
    protected void configure() {
      install(new FactoryModuleBuilder().build(
              ServerEndPointMonitorFactory.class));
      // Maps the EndPoint return type to ServerEndPoint, so the endpoints created for server
      // connections are ServerEndPoint objects.
      install(new FactoryModuleBuilder().implement(EndPoint.class, ServerEndPoint.class)
              .build(EndPointFactory.class));
    }

}
