/*
 * Guice assisted-inject factory whose @Named qualifiers select the tcp or ssl transport and router
 * classes bound by DefaultPublisherModule, each created for a given Netty channel.
 */
package almerix.lib.delivery.module.publisher;

import com.google.inject.name.Named;

import io.netty.channel.Channel;

import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.ITransport;

public interface NamedCoreComponentFactory {
    @Named("tcp")
    ITransport createTCPTransport(Channel channel);

    @Named("tcp")
    IRouter createTCPRouter(Channel channel);

    @Named("ssl")
    IRouter createSSLRouter(Channel channel);

    @Named("ssl")
    ITransport createSSLTransport(Channel channel);

}
