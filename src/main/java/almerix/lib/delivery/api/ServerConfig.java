package almerix.lib.delivery.api;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;

import almerix.lib.delivery.api.messages.IMessageGroup;

/**
 * Default server configuration properties
 * 
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "__server__")
public class ServerConfig {

	// optional default 0.0.0.0
	private String bindAddr = "0.0.0.0";
	// optional default 5000
	private int port = 5000;
	// message groups
	private ArrayList<Class<? extends IMessageGroup>> msgGroups = new ArrayList<Class<? extends IMessageGroup>>();
	// if true - this properties ignores & reflects message groups available at runtime,
	// if false - then the reflection is not going to take place and the values
	// of msgidclasses will be used while taking processor actions
	private boolean groupAutoDiscovery = true;

	/**
	 * Keep alive: (for both idle state handler & manual)
	 * 
	 * if set to 0 ||lower, then no keep alive is going to happen
	 */
	private long keepAliveInterval = 5000;

	/**
	 * Defaults to false, while keepAliveInterval defaults to 5000.
	 */
	private boolean idleStateKeepAlive = false;

	/** If sslHandler != null, then SSL is used for that server after connection
	 * CAUTION, NOT WORKING AS EXPECTED MOSTLY DUE TO HANDSHAKING AND ENCRYPTED/ENCODED MESSAGE 
	 * CONVERSION PROBLEMS
	 */
	private SslConfig sslConfig;

	public String getBindAddr() {
		return bindAddr;
	}

	/**
	 * Any string is accepted here with no check.
	 */
	public void setBindAddr(String bindAddr) {
		this.bindAddr = bindAddr;
	}

	public int getPort() {
		return port;
	}

	/**
	 * No range check is made here; any int is stored.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns the live list rather than a copy, so callers that change it change this config.
	 */
	public ArrayList<Class<? extends IMessageGroup>> getMsgGroups() {
		return msgGroups;
	}

	/**
	 * Stores the given list itself. A null is accepted.
	 */
	public void setMsgGroups(ArrayList<Class<? extends IMessageGroup>> msgGroups) {
		this.msgGroups = msgGroups;
	}

	public boolean isGroupAutoDiscovery() {
		return groupAutoDiscovery;
	}

	public void setGroupAutoDiscovery(boolean groupAutoDiscovery) {
		this.groupAutoDiscovery = groupAutoDiscovery;
	}

	public long getKeepAliveInterval() {
		return keepAliveInterval;
	}

	/**
	 * Not validated here. Per the field comment, zero or less turns keep alive off.
	 */
	public void setKeepAliveInterval(long keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	public boolean isIdleStateKeepAlive() {
		return idleStateKeepAlive;
	}

	public void setIdleStateKeepAlive(boolean idleStateKeepAlive) {
		this.idleStateKeepAlive = idleStateKeepAlive;
	}

	public SslConfig getSslConfig() {
		return sslConfig;
	}

	/**
	 * Per the field comment, null means SSL is not used.
	 */
	public void setSslConfig(SslConfig sslConfig) {
		this.sslConfig = sslConfig;
	}
}
