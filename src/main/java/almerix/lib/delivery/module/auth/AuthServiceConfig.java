/*
 * Settings for the auth service: the ticket check interval in milliseconds (default 10000), an
 * auth message timeout (default 3000), and per-scope authenticator entries, empty by default.
 */
package almerix.lib.delivery.module.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class AuthServiceConfig{
	
	/**
	 * AuthService waits this many milliseconds after a check round finishes before starting the
	 * next one.
	 */
	long ticketCheckingInterval;
	private long authMsgTimeout;
	
	/**
	 * Keyed by feed scope, as AuthService looks entries up; Jackson is told to ignore this field.
	 */
	@JsonIgnore
	Map<String,AuthEntryConfig> authenticatorConfigs;
	
	public AuthServiceConfig(){
		setTicketCheckingInterval(10000);
		setAuthMsgTimeout(3000);
		setAuthenticatorConfigs(new HashMap<>());
	}

	public long getTicketCheckingInterval() {
		return ticketCheckingInterval;
	}

	public void setTicketCheckingInterval(long ticketCheckingInterval) {
		this.ticketCheckingInterval = ticketCheckingInterval;
	}

	public Map<String,AuthEntryConfig> getAuthenticatorConfigs() {
		return authenticatorConfigs;
	}

	public void setAuthenticatorConfigs(Map<String,AuthEntryConfig> authenticatorConfigs) {
		this.authenticatorConfigs = authenticatorConfigs;
	}

	public long getAuthMsgTimeout() {
		return authMsgTimeout;
	}

	public void setAuthMsgTimeout(long authMsgTimeout) {
		this.authMsgTimeout = authMsgTimeout;
	}

	@Override
	public String toString() {
		return "AuthServiceConfig [ticketCheckingInterval=" + ticketCheckingInterval + ", authMsgTimeout=" + authMsgTimeout
				+ ", authenticatorConfigs=" + authenticatorConfigs + "]";
	}
}
