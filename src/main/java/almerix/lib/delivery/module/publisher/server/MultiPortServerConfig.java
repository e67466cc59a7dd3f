package almerix.lib.delivery.module.publisher.server;

import almerix.lib.delivery.api.ServerConfig;

/**
 * Server configuration for a server bound on a plain TCP port and an SSL port.
 */
public class MultiPortServerConfig extends ServerConfig {

	private int tcpPort;
	private int sslPort;

	public int getTcpPort() {
		return tcpPort;
	}

	public void setTcpPort(int tcpPort) {
		this.tcpPort = tcpPort;
	}

	public int getSslPort() {
		return sslPort;
	}

	public void setSslPort(int sslPort) {
		this.sslPort = sslPort;
	}
}
