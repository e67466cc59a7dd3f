package almerix.lib.delivery.core.ssl;

import io.netty.buffer.ByteBufAllocator;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

public interface SecureHandlerFactory
{
    /**
     * The address a client channel connects to, set before the channel is initialized.
     */
    AttributeKey<InetSocketAddress> PEER_ADDRESS = AttributeKey.valueOf("SECURE_PEER_ADDRESS");

    SecureHandler create(ByteBufAllocator alloc);

    /**
     * A client handler that checks the peer's certificate against peerHost.
     */
    SecureHandler create(ByteBufAllocator alloc, String peerHost, int peerPort);
}
