/*
 * Wraps a given TLS engine as a Netty SSL handler that always reports the same fixed pipeline
 * name.
 */
package almerix.lib.delivery.core.ssl;

import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

import almerix.lib.delivery.api.NamedHandler;

public class SecureHandler extends SslHandler implements NamedHandler
{
    public SecureHandler(SSLEngine engine)
    {
        super(engine);
    }

    @Override
    public String getName()
    {
        return "SECURE_HANDLER";
    }
}
