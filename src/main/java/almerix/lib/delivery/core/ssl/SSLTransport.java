/*
 * Extends the TCP transport with a TLS handler created per channel. That handler is first in the
 * default handler list, ahead of the flusher, the length encoder and decoder, and the idle-state
 * handlers.
 */
package almerix.lib.delivery.core.ssl;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.tcp.TCPTransport;

public class SSLTransport extends TCPTransport
{
    protected SecureHandler secureHandler;

    @Inject
    public SSLTransport(@Assisted Channel channel, SecureHandlerFactory shFactory)
    {
        // A peer address on the channel selects the client form: for a peer of host.example port
        // 8443 the factory gets those two values and the engine checks the certificate's host.
        // With no attribute, the engine is created without peer details.
        InetSocketAddress peer = channel.attr(SecureHandlerFactory.PEER_ADDRESS).get();
        secureHandler = peer == null ? shFactory.create(channel.alloc())
                : shFactory.create(channel.alloc(), peer.getHostString(), peer.getPort());
    }

    //Override List<NamedHandler> getDefaultHandlers and ensure
    //that Secure Handler is included at the front
    @Override
    public List<NamedHandler> getDefaultHandlers()
    {

        List<NamedHandler> returnList = new ArrayList<>();
        returnList.add(secureHandler);
        returnList.add(dataFlusher);
        returnList.add(lengthEncoder);
        returnList.add(lengthDecoder);
        returnList.add(idleStateNotifier);
        returnList.add(idleStateListener);
        return returnList;
    }

    public SecureHandler getSecureHandler()
    {
        return secureHandler;
    }

    public void setSecureHandler(SecureHandler secureHandler)
    {
        this.secureHandler = secureHandler;
    }
}
