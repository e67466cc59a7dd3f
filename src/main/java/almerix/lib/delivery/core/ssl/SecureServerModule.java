/*
 * Adds a server TLS context to the default server bindings, built from the configured certificate
 * and private key files. If that fails for any reason and self-signed certificates are enabled, a
 * newly generated self-signed pair is used instead.
 */
package almerix.lib.delivery.core.ssl;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import almerix.lib.delivery.api.SslConfig;
import almerix.lib.delivery.core.server.DefaultServerModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureServerModule extends DefaultServerModule
{
    private static Logger log = LoggerFactory.getLogger(SecureServerModule.class);

    private SslConfig sslConfig;

    public SecureServerModule(SslConfig sslConfig)
    {
        this.sslConfig = sslConfig;
    }

    @Override
    protected void configure()
    {
        super.configure();
        SslContext sslContext = null;
        try
        {
            // A null path makes the File constructor throw, and the catch below treats that like
            // any other setup failure.
            File certificate = new File(sslConfig.getCertificate());
            File privateKey = new File(sslConfig.getPrivateKey());
            sslContext = SslContext.newServerContext(certificate,privateKey);
        }
        catch (Exception ex)
        {
            try
            {
                log.error("Error while Setting up SSLContext.Is the ssl config set correctly?",ex);
                if(sslConfig.isEnableSelfSignedCert())
                {
                    log.warn("Generating SelfSignedCertificate as SelfSignedCertificate is enabled");
                    // Generates a new key pair and certificate each time configure runs, so the
                    // server's certificate differs after every configuration.
                    SelfSignedCertificate ssc = new SelfSignedCertificate();
                    sslContext = SslContext.newServerContext(ssc.certificate(), ssc.privateKey());
                }
            }
            catch (SSLException e)
            {
                log.error("FATAL: Error while generating SelfSignedCertificate for Server", e);
            }
            catch (CertificateException e)
            {
                log.error("FATAL: Error while generating SelfSignedCertificate for Server", e);
            }
        }

        // The context is bound only when either the file pair or the self-signed fallback
        // succeeded; otherwise no context binding is made here.
        if(sslContext != null)
        {
            binder().bind(SslContext.class).toInstance(sslContext);
        }
        bind(SecureHandlerFactory.class).to(SecureHandlerFactoryImpl.class);
    }
}
