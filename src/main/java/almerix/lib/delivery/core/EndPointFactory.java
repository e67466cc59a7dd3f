package almerix.lib.delivery.core;

import io.netty.channel.socket.SocketChannel;

import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.ITransport;

/**
 * An interface used for creation of {@link EndPoint} release by Guice's assisted
 * inject.It hides the creation of endpoint from clients.
 */
public interface EndPointFactory {
    EndPoint create(SocketChannel channel, IRouter router, ITransport transport);
}
