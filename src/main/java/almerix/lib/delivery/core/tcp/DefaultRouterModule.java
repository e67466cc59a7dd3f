/*
 * Adds no bindings of its own; it only requires that another module bind
 * IMessageBuffer<NettyMessageWrapper>, which the dams inject, or injector creation fails.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import almerix.lib.delivery.core.IMessageBuffer;
import almerix.lib.delivery.core.NettyMessageWrapper;

public class DefaultRouterModule extends AbstractModule
{

    @Override
    protected void configure()
    {
        requireBinding(Key.get(new TypeLiteral<IMessageBuffer<NettyMessageWrapper>>() {}));
    }

}
