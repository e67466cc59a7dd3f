package almerix.lib.delivery.api;

/**
 * Client configuration properties: the server to connect to and the keep alive interval.
 */
public class ClientConfig {

	private String host;
	private int port;
	/**
	 * Keep alive interval in milliseconds; zero or less turns keep alive off.
	 */
	private long keepAliveInterval = 5000;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public long getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public void setKeepAliveInterval(long keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}
}
