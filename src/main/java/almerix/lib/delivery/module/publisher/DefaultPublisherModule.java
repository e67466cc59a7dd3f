/*
 * Guice module that wires the server, its transports and routers, and the publisher from a
 * publisher config. A MultiPortServerConfig gets a multi-port server with separately named tcp and
 * ssl transport/router factories, plus an unnamed default factory. Any other server config gets a
 * single-port server with one transport/router pair, and it is rejected when both SSL and non-SSL
 * modes are supported. Both paths then bind the config and the publisher, and install the secure
 * server module when any mode is SSL, otherwise the default server module.
 */
package almerix.lib.delivery.module.publisher;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;

import java.util.Set;

import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.IServer;
import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.api.ServerConfig;
import almerix.lib.delivery.api.SslConfig;
import almerix.lib.delivery.core.CoreComponentFactory;
import almerix.lib.delivery.core.http.HttpRouter;
import almerix.lib.delivery.core.http.HttpTransport;
import almerix.lib.delivery.core.server.DefaultServer;
import almerix.lib.delivery.core.server.DefaultServerModule;
import almerix.lib.delivery.core.ssl.InitialSSLTransport;
import almerix.lib.delivery.core.ssl.SSLTransport;
import almerix.lib.delivery.core.ssl.SecureServerModule;
import almerix.lib.delivery.core.tcp.InitialRouter;
import almerix.lib.delivery.core.tcp.InitialTransport;
import almerix.lib.delivery.core.tcp.TCPRouter;
import almerix.lib.delivery.core.tcp.TCPTransport;
import almerix.lib.delivery.module.publisher.server.MultiPortBoundServer;
import almerix.lib.delivery.module.publisher.server.MultiPortServerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPublisherModule implements Module {
    private static Logger log = LoggerFactory.getLogger(DefaultPublisherModule.class);
    private PublisherConfig publisherConfig;

    public DefaultPublisherModule(PublisherConfig publisherConfig) {
        this.publisherConfig = publisherConfig;
    }

    @Override
    public void configure(Binder binder) {

        // The server config's type, not the transport set, picks the path; only a multi-port
        // config may mix SSL and non-SSL modes.
        if (publisherConfig.getServerConfig() instanceof MultiPortServerConfig) {
            // multi Port bound server
            binder.bind(IServer.class).to(MultiPortBoundServer.class);
            bindRouterAndTransportToNamedCCFactory(binder);

            // On this path the config is bound only as MultiPortServerConfig; the ServerConfig
            // binding below belongs to the single-port path.
            binder.bind(MultiPortServerConfig.class).toInstance((MultiPortServerConfig) publisherConfig.getServerConfig());

        } else {

            // Throws when the supported set holds at least one mode whose isSsl is true and at
            // least one whose isSsl is false; a set of only one kind passes.
            if (isSslEnabled() && isTcpEnabled() &&
                    !(publisherConfig.getServerConfig() instanceof MultiPortServerConfig)) {
                throw new RuntimeException("TCP and SSL Both are enabled. Make sure configuration is MultiPortServerConfig");
            }
            //Single Port bound server
            binder.bind(IServer.class).to(DefaultServer.class);
            bindRouterAndTransportToCCFactory(binder);

            binder.bind(ServerConfig.class).toInstance(publisherConfig.getServerConfig());

        }


        binder.bind(PublisherConfig.class).toInstance(publisherConfig);
        binder.bind(IPublisher.class).to(Publisher.class);


        // One SSL mode is enough to install the secure module; on a multi-port config this holds
        // even when non-SSL modes are bound alongside it.
        if (isSslEnabled()) {
            log.info("Ssl Transport mode is enabled.Installing SecureServermodule");
            SslConfig sslConfig = publisherConfig.getServerConfig().getSslConfig();
            binder.install(new SecureServerModule(sslConfig));
        } else {
            log.info("Ssl Transport is NOT enabled.Installing DefaultServerModule");
            binder.install(new DefaultServerModule());
        }


    }


    /**
     * True as soon as any supported mode reports isSsl; an empty set gives false.
     */
    private boolean isSslEnabled() {
        Set<TransportMode> supportedTransports = publisherConfig.getSupportedTransport();
        for (TransportMode mode : supportedTransports) {
            if (mode.isSsl()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of isSslEnabled: true when any mode is not SSL, so a mixed set makes both methods
     * true.
     */
    private boolean isTcpEnabled() {
        Set<TransportMode> supportedTransports = publisherConfig.getSupportedTransport();

        for (TransportMode mode : supportedTransports) {
            if (!mode.isSsl()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Picks the tcp-side and ssl-side classes independently and binds each pair under its name in
     * NamedCoreComponentFactory; a side with no matching mode gets no binding.
     */
    private void bindRouterAndTransportToNamedCCFactory(Binder binder) {

        Set<TransportMode> supportedTransports = publisherConfig.getSupportedTransport();

        Class<? extends ITransport> tcpTransportBind = null;
        Class<? extends ITransport> sslTransportBind = null;

        Class<? extends IRouter> tcpRouterBind = null;
        Class<? extends IRouter> sslRouterBind = null;

        //check For TCP
        if (supportedTransports.contains(TransportMode.TCP) && (supportedTransports.contains(TransportMode.WS) || supportedTransports.contains(TransportMode.HTTP))) {
            log.info("Binding Initial Transport and Initial Router for TCP Server");
            tcpTransportBind = InitialTransport.class;
            tcpRouterBind = InitialRouter.class;

        } else if (supportedTransports.contains(TransportMode.TCP)) {
            log.info("Binding TcpRouter and TcpTransport for TCP Server");
            tcpTransportBind = TCPTransport.class;
            tcpRouterBind = TCPRouter.class;

        } else if (supportedTransports.contains(TransportMode.WS) || supportedTransports.contains(TransportMode.HTTP)) {
            log.info("Binding HttpTransport and HttpRouter for TCP Server");
            tcpTransportBind = HttpTransport.class;
            tcpRouterBind = HttpRouter.class;

        }


        //check For Ssl

        if (supportedTransports.contains(TransportMode.SSL) && (supportedTransports.contains(TransportMode.WSS) || supportedTransports.contains(TransportMode.HTTPS))) {
            log.info("Binding Initial SSlTransport and Initial Router for ssl Server");
            sslTransportBind = InitialSSLTransport.class;
            sslRouterBind = InitialRouter.class;
        } else if (supportedTransports.contains(TransportMode.SSL)) {
            log.info("Binding TcpRouter and SslTransport for Ssl Server");
            sslTransportBind = SSLTransport.class;
            sslRouterBind = TCPRouter.class;
        } else if (supportedTransports.contains(TransportMode.WSS) || supportedTransports.contains(TransportMode.HTTPS)) {
            log.info("Since we dont have explicit Https transport yet, we will bind Intial Transport and Inital Router for Ssl Server");
            sslTransportBind = InitialSSLTransport.class;
            sslRouterBind = InitialRouter.class;
        }


        FactoryModuleBuilder namedCoreComponentModuleBuilder = new FactoryModuleBuilder();

        //Bind TCP Related ones
        if (tcpTransportBind != null) {
            namedCoreComponentModuleBuilder.implement(ITransport.class, Names.named("tcp"), tcpTransportBind);
            namedCoreComponentModuleBuilder.implement(IRouter.class, Names.named("tcp"), tcpRouterBind);
        }
        //Bind SSl Related ones
        if (sslTransportBind != null) {
            namedCoreComponentModuleBuilder.implement(ITransport.class, Names.named("ssl"), sslTransportBind);
            namedCoreComponentModuleBuilder.implement(IRouter.class, Names.named("ssl"), sslRouterBind);
        }


        // Install the factory for named coreComponents
        binder.install(namedCoreComponentModuleBuilder.build(NamedCoreComponentFactory.class));


        FactoryModuleBuilder coreComponentModuleBuilder = new FactoryModuleBuilder();
        // The unnamed factory always gets the initial transport and router, whatever modes are
        // supported.
        coreComponentModuleBuilder.implement(ITransport.class, InitialTransport.class);
        coreComponentModuleBuilder.implement(IRouter.class, InitialRouter.class);

        //Install the factory
        binder.install(coreComponentModuleBuilder.build(CoreComponentFactory.class));

    }

    /**
     * Single-port variant with one transport/router pair. The SSL checks run after the TCP checks,
     * so whenever an SSL branch matches, its choice overwrites the TCP one.
     */
    private void bindRouterAndTransportToCCFactory(Binder binder) {

        Set<TransportMode> supportedTransports = publisherConfig.getSupportedTransport();

        Class<? extends ITransport> transportBind = null;
        Class<? extends IRouter> routerBind = null;

        //check For TCP
        if (supportedTransports.contains(TransportMode.TCP) && (supportedTransports.contains(TransportMode.WS) || supportedTransports.contains(TransportMode.HTTP))) {
            log.info("Binding Initial Transport and Initial Router for TCP Server");
            transportBind = InitialTransport.class;
            routerBind = InitialRouter.class;

        } else if (supportedTransports.contains(TransportMode.TCP)) {
            log.info("Binding TcpRouter and TcpTransport for TCP Server");
            transportBind = TCPTransport.class;
            routerBind = TCPRouter.class;

        } else if (supportedTransports.contains(TransportMode.WS) || supportedTransports.contains(TransportMode.HTTP)) {
            log.info("Binding HttpTransport and HttpRouter for TCP Server");
            transportBind = HttpTransport.class;
            routerBind = HttpRouter.class;

        }


        //check For Ssl

        if (supportedTransports.contains(TransportMode.SSL) && (supportedTransports.contains(TransportMode.WSS) || supportedTransports.contains(TransportMode.HTTPS))) {
            log.info("Binding Initial SSlTransport and Initial Router for ssl Server");
            transportBind = InitialSSLTransport.class;
            routerBind = InitialRouter.class;
        } else if (supportedTransports.contains(TransportMode.SSL)) {
            log.info("Binding TcpRouter and SslTransport for Ssl Server");
            transportBind = SSLTransport.class;
            routerBind = TCPRouter.class;
        } else if (supportedTransports.contains(TransportMode.WSS) || supportedTransports.contains(TransportMode.HTTPS)) {
            log.info("Since we dont have explicit Https transport yet, we will bind Intial Transport and Inital Router for Ssl Server");
            transportBind = InitialSSLTransport.class;
            routerBind = InitialRouter.class;
        }


        // With an empty mode set, or one that matches no branch, both classes are still null at
        // this point.
        FactoryModuleBuilder coreComponentModuleBuilder = new FactoryModuleBuilder();
        coreComponentModuleBuilder.implement(ITransport.class, transportBind);
        coreComponentModuleBuilder.implement(IRouter.class, routerBind);

        //Install the factory
        binder.install(coreComponentModuleBuilder.build(CoreComponentFactory.class));
    }


}
