/*
 * Creates a router and a transport, each bound to a given Netty channel.
 */
package almerix.lib.delivery.core;

import io.netty.channel.Channel;

import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.ITransport;

public interface CoreComponentFactory {
    IRouter createRouter(Channel channel);
    ITransport createTransport(Channel channel);
}
