/*
 * Guice module that installs the metadata module, binds the endpoint event dispatcher interface to
 * the synchronous event-bus dispatcher, and gives each injection of
 * IMessageBuffer<NettyMessageWrapper> its own new, unscoped MessageBuffer.
 */
package almerix.lib.delivery.core;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import almerix.lib.delivery.api.events.IEPEventDispatcher;
import almerix.lib.delivery.core.metainfo.MetaInfoModule;

public class CommonDependencies extends AbstractModule {

    @Override
    protected void configure() {
        install(new MetaInfoModule());
        bind(IEPEventDispatcher.class).to(EventBusBasedEPEventDispatcher.class);
    }

    @Provides
    IMessageBuffer<NettyMessageWrapper> messagebufProvider() {
        return new MessageBuffer<NettyMessageWrapper>();
    }
}
