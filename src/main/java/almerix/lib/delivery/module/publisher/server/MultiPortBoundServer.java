/*
 * Runs the Netty server on up to two ports, one for plain and one for SSL transports, and gives
 * each accepted channel the router and transport that match the port it arrived on.
 * startNettyServer chooses the ports from the supported transports in the injected
 * PublisherConfig. Because this server is the child handler, every accepted connection passes
 * through initChannel. The component factory and config arrive by setter injection after
 * construction, so both are null inside the constructor. start turns any startup exception into a
 * stop and a null return, which Publisher reads as failure.
 */
package almerix.lib.delivery.module.publisher.server;

import com.google.inject.Inject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Set;

import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.IServer;
import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.core.server.DefaultServer;
import almerix.lib.delivery.core.server.ServerEndPointMonitorFactory;
import almerix.lib.delivery.module.publisher.NamedCoreComponentFactory;
import almerix.lib.delivery.module.publisher.PublisherConfig;
import almerix.lib.delivery.module.publisher.TransportMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiPortBoundServer extends DefaultServer {
    private static Logger log = LoggerFactory.getLogger(MultiPortBoundServer.class);

    private NamedCoreComponentFactory namedCCProvider;
    private PublisherConfig publisherConfig;
    private MultiPortServerConfig multiPortServerConfig;

    @Inject
    public MultiPortBoundServer(MultiPortServerConfig configuration, ServerEndPointMonitorFactory serverEPMF) {
        super(configuration, serverEPMF);
        multiPortServerConfig = configuration;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        log.info("New connection for {} {}", ch.remoteAddress().getHostString(), ch.remoteAddress().getPort());

        /**
         * Override Transport and Router
         */
        ITransport transport = null;
        IRouter router = null;

        // Chooses by the local port the connection arrived on; if both configured ports were
        // equal, the TCP branch would win.
        if (ch.localAddress().getPort() == multiPortServerConfig.getTcpPort()) {
            router = namedCCProvider.createTCPRouter(ch);
            transport = namedCCProvider.createTCPTransport(ch);
        } else if (ch.localAddress().getPort() == multiPortServerConfig.getSslPort()) {
            router = namedCCProvider.createSSLRouter(ch);
            transport = namedCCProvider.createSSLTransport(ch);
        } else {
            log.error("FATAL : Port is is neither TCP or SSL? {}. Fallback to default binding",
                    ch.localAddress().getPort());

            // ccFactory comes from DefaultServer and supplies the default router and transport.
            router = ccFactory.createRouter(ch);
            transport = ccFactory.createTransport(ch);
        }

        setupChannel(ch, router, transport);
    }

    @Override
    public IServer start() {
        try {
            startNettyServer();
        } catch (Exception e) {
            log.error("Internal Error occurred while starting Netty Base server", e);
            // Any exception, including a bind failure rethrown by sync, leads to stop and a null
            // return, which keeps Publisher from marking engines connected.
            stop();
            return null;
        }
        return this;

    }

    /**
     * Each endpoint is bound to just one port: startNettyServer
     * is overridden to add a second bindFuture for handling
     * SSL connections as well
     *
     * @throws InterruptedException
     */
    @Override
    protected void startNettyServer() throws InterruptedException {
        // A restart with live endpoints first stops the running server before new event loop
        // groups replace the old ones.
        if (channelGroup != null && !channelGroup.isEmpty()) {
            log.warn("Server already started and has active EndPoints. Restarting");
            stopNettyServer();
        }

        ServerBootstrap serverBootStrap = new ServerBootstrap();

        // 1 thread each for boss and worker
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup(1);

        channelGroup = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);


        serverBootStrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
        .childHandler(this)
        .option(ChannelOption.SO_BACKLOG, 128)
        .childOption(ChannelOption.SO_KEEPALIVE, true);
        Set<TransportMode> supportedTransport = publisherConfig.getSupportedTransport();

        ChannelFuture tcpBindFuture = null;
        ChannelFuture sslBindFuture = null;
        // Each loop breaks on its first match, so a port is bound at most once however many modes
        // share it. For example, {TCP, WS, HTTPS} binds the TCP port once and the SSL port once,
        // while {HTTPS, WSS} binds only the SSL port.
        for (TransportMode tMode : supportedTransport) {
            /**
             * Non SSL BindFuture
             */
            if (!tMode.isSsl()) {
                log.info("Binding TCP transport to port {}", multiPortServerConfig.getTcpPort());
                tcpBindFuture = serverBootStrap.bind(multiPortServerConfig.getTcpPort());
                break;
            }
        }

        for (TransportMode tMode : supportedTransport) {
            /**
             * SSL BindFuture
             */
            if (tMode.isSsl()) {
                log.info("Binding SSL transport to port {}", multiPortServerConfig.getSslPort());
                sslBindFuture = serverBootStrap.bind(multiPortServerConfig.getSslPort());
                break;
            }
        }

        log.info("Waiting for server to connect....");
        // Both binds are started before either sync, and each sync blocks until its bind
        // completes. A null future means that port was not requested, and an empty transport set
        // binds nothing yet returns normally.
        if (tcpBindFuture != null)
            tcpBindFuture.sync();

        if (sslBindFuture != null)
            sslBindFuture.sync();


    }

    public NamedCoreComponentFactory getNamedCCProvider() {
        return namedCCProvider;
    }

    @Inject
    public void setNamedCCProvider(NamedCoreComponentFactory namedCCProvider) {
        this.namedCCProvider = namedCCProvider;
    }

    public PublisherConfig getPublisherConfig() {
        return publisherConfig;
    }

    @Inject
    public void setPublisherConfig(PublisherConfig publisherConfig) {
        this.publisherConfig = publisherConfig;
    }
}
