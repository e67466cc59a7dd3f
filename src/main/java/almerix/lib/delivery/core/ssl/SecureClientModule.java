/*
 * Adds a client TLS context to the default client bindings, built from a configured trust store
 * when one is given. Otherwise, when self-signed certificates are enabled, it uses a context that
 * accepts any server certificate. The context and the handler factory are bound only when a
 * context was built, so with neither option the module adds no TLS bindings.
 */
package almerix.lib.delivery.core.ssl;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;

import almerix.lib.delivery.api.SslConfig;
import almerix.lib.delivery.core.client.DefaultClientModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureClientModule extends DefaultClientModule
{

    private static Logger log = LoggerFactory.getLogger(SecureClientModule.class);

    private  SslConfig sslConfig;

    public SecureClientModule(SslConfig sslConfig)
    {
        this.sslConfig = sslConfig;
    }

    @Override
    public void configure()
    {
        super.configure();
        SslContext sslContext  = null;
        if(sslConfig.getTrustStore() != null)
        {
            try
            {
                // Loads the trust store as the platform's default key store type. A missing
                // password, an unreadable file or a wrong format throws here and is caught below,
                // which leaves the context null.
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                FileInputStream fis = new FileInputStream(sslConfig.getTrustStore());
                ks.load(fis, sslConfig.getTrustStorePassword().toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                fis.close();
                sslContext = SslContext.newClientContext(tmf);
            }
            catch (Exception ex)
            {
                log.warn("Error setting up truststore ",ex);
            }
        }

        // A truststore that is given but fails to load leaves no context: the client must not
        // fall back to trusting any certificate.
        if(sslContext == null && sslConfig.getTrustStore() == null)
        {
            // Returns null unless self-signed certificates are enabled; when enabled, the context
            // accepts any server certificate without checking its chain.
            sslContext = getSelfSignedCertContext();
        }
        if(sslContext != null)
        {
            bind(SslContext.class).toInstance(sslContext);
            bind(SecureHandlerFactory.class).to(SecureHandlerFactoryImpl.class);
        }
    }

    public SslContext getSelfSignedCertContext()
    {
        try
        {
            if(!sslConfig.isEnableSelfSignedCert())
            {
                // When this is disabled there is no fallback context, so configure binds nothing
                // for TLS.
                return null;
            }
            log.info("Setting up InsecureTrustManagerFactory as accept SelfSignedCertificate is enabled");
            return SslContext.newClientContext(InsecureTrustManagerFactory.INSTANCE);
        }
        catch (Exception e)
        {
            log.error("FATAL: Error while setting up client Ssl Context with self signed certificates ",e);
        }
        return null;
    }
}
