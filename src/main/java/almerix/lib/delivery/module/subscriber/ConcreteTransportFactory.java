/*
 * Wraps a Netty channel in either an SSL or a plain TCP transport; the caller chooses which.
 */
package almerix.lib.delivery.module.subscriber;

import io.netty.channel.Channel;

import almerix.lib.delivery.core.ssl.SSLTransport;
import almerix.lib.delivery.core.tcp.TCPTransport;

public interface ConcreteTransportFactory {

    SSLTransport createSSLTransport(Channel channel);

    TCPTransport createTCPTransport(Channel channel);
}
