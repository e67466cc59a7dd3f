/*
 * Creates one TLS handler per channel at construction, from the injected factory and the channel's
 * own buffer allocator, and offers it with the inherited transport detector as the channel's
 * default handlers. Detaching removes only the detector, so the TLS handler stays in the pipeline.
 */
package almerix.lib.delivery.core.ssl;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.tcp.InitialTransport;

public class InitialSSLTransport extends InitialTransport
{
    protected SecureHandler secureHandler;

    @Inject
    public InitialSSLTransport(@Assisted Channel channel, SecureHandlerFactory shFactory)
    {
        secureHandler = shFactory.create(channel.alloc());
    }

    @Override
    public List<NamedHandler> getDefaultHandlers()
    {
        List<NamedHandler> returnList = new ArrayList<>();
        returnList.add(secureHandler);
        returnList.add(transportDetector);
        return returnList;
    }

    @Override
    public void detach(ChannelPipeline pipeline)
    {
        log.trace("Removing {}",transportDetector.getName());
        // Removal is by the detector's name, so that name must match the one the handler was added
        // under.
        pipeline.remove(transportDetector.getName());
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
