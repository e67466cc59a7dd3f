/*
 * Private Guice module that installs the default subscriber module for one SubscriberConfig.
 */
package almerix.service.delivery;

import com.google.inject.PrivateModule;

import almerix.lib.delivery.module.subscriber.DefaultSubscriberModule;
import almerix.lib.delivery.module.subscriber.ISubscriber;
import almerix.lib.delivery.module.subscriber.SubscriberConfig;

public class SubscriberPrivateModule extends PrivateModule {

    private SubscriberConfig conf;

    public SubscriberPrivateModule(SubscriberConfig subscriberConfig) {
        this.conf = subscriberConfig;
    }

    @Override
    protected void configure() {

        install(new DefaultSubscriberModule(conf));

        // The enclosing injector sees only ISubscriber, and every other binding from the installed
        // module stays private.
        expose(ISubscriber.class);
    }


}
