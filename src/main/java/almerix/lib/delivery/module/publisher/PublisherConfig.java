/*
 * Holds publisher-wide settings; as a Guice singleton, one instance is injected into Publisher and
 * MultiPortBoundServer, whose startNettyServer reads the supported transports to choose which
 * ports to bind. Both fields stay null until set.
 */
package almerix.lib.delivery.module.publisher;

import com.google.inject.Singleton;

import java.util.Set;

import almerix.lib.delivery.api.ServerConfig;

@Singleton
public class PublisherConfig {

    private ServerConfig serverConfig;
    private Set<TransportMode> supportedTransport;

    public Set<TransportMode> getSupportedTransport() {
        return supportedTransport;
    }

    public void setSupportedTransport(Set<TransportMode> supportedTransport) {
        this.supportedTransport = supportedTransport;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }
}
