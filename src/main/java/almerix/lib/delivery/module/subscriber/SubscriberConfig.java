package almerix.lib.delivery.module.subscriber;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.api.SslConfig;

/**
 * One shared instance under Guice, so a single config governs every scope.
 */
@Singleton
public class SubscriberConfig {
	/**
	 * Keyed by scope name. Subscriber builds a scoped subscriber only for entries that have
	 * discovery streams.
	 */
	private Map<String, ScopedSubscriberConfig> scopes = new HashMap<>();

	/**
	 * Defaults are auth data renewal every 30000 ms (30 s), a reconnect count of 3, and 2000 ms (2
	 * s) between reconnects.
	 */
	private long authDataRenewIntervalMs = 30000;
	private int reconnectCount = 3;
	private long autoReconnectIntervalMs = 2000;
	private SslConfig sslConfig;

	/**
	 * @return the scopes
	 */
	public Map<String, ScopedSubscriberConfig> getScopes() {
		return scopes;
	}

	/**
	 * @param scopes
	 *            the scopes to set
	 */
	public void setScopes(Map<String, ScopedSubscriberConfig> scopes) {
		// Replaces the whole map rather than merging into it.
		this.scopes = scopes;
	}

	/**
	 * @return the sslConfig
	 */
	public SslConfig getSslConfig() {
		return sslConfig;
	}

	/**
	 * @param sslConfig
	 *            the sslConfig to set
	 */
	public void setSslConfig(SslConfig sslConfig) {
		this.sslConfig = sslConfig;
	}

	/**
	 * @return the autoReconnectIntervalMs
	 */
	public long getAutoReconnectIntervalMs() {
		return autoReconnectIntervalMs;
	}

	/**
	 * @param autoReconnectIntervalMs
	 *            the autoReconnectIntervalMs to set
	 */
	public void setAutoReconnectIntervalMs(long autoReconnectIntervalMs) {
		this.autoReconnectIntervalMs = autoReconnectIntervalMs;
	}

	/**
	 * @return the reconnectCount
	 */
	public int getReconnectCount() {
		return reconnectCount;
	}

	/**
	 * @param reconnectCount
	 *            the reconnectCount to set
	 */
	public void setReconnectCount(int reconnectCount) {
		this.reconnectCount = reconnectCount;
	}

	/**
	 * @return the authDataRenewIntervalMs
	 */
	public long getAuthDataRenewIntervalMs() {
		return authDataRenewIntervalMs;
	}

	/**
	 * @param authDataRenewIntervalMs
	 *            the authDataRenewIntervalMs to set
	 */
	public void setAuthDataRenewIntervalMs(long authDataRenewIntervalMs) {
		this.authDataRenewIntervalMs = authDataRenewIntervalMs;
	}
}
