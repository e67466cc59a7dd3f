/*
 * Builds TLS handlers from one shared injected context. The peer-aware form also turns on host
 * name checking of the peer's certificate.
 */
package almerix.lib.delivery.core.ssl;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.ssl.SslContext;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

@Singleton
public class SecureHandlerFactoryImpl implements SecureHandlerFactory
{
    @Inject
    SslContext sslCtx;

    @Override
    public SecureHandler create(ByteBufAllocator alloc)
    {
        SSLEngine sslEngine = sslCtx.newEngine(alloc);
        return new SecureHandler(sslEngine);
    }

    @Override
    public SecureHandler create(ByteBufAllocator alloc, String peerHost, int peerPort)
    {
        SSLEngine sslEngine = sslCtx.newEngine(alloc, peerHost, peerPort);
        // The engine returns a copy of its parameters, so the change takes effect only once it is
        // set back on the engine below.
        SSLParameters sslParameters = sslEngine.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslEngine.setSSLParameters(sslParameters);
        return new SecureHandler(sslEngine);
    }
}
