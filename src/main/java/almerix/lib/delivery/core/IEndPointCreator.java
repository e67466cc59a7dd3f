package almerix.lib.delivery.core;

import io.netty.channel.socket.SocketChannel;

import almerix.lib.delivery.api.IEndPoint;

/**
 * An interface for creation of endpoint from
 * {@link io.netty.channel.Channel} .
 */
public interface IEndPointCreator {
    /**
     * Called once per channel activation by AbstractEndPointMonitor.
     */
    IEndPoint create(SocketChannel socketChannel);
}
