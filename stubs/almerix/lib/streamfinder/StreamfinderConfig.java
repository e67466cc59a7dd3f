/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * The streamfinder settings of a scope in delivery.json: login name and password, discovery URI, service id.
 */
package almerix.lib.streamfinder;

import java.util.Objects;

/**
 * JSON bean ("sfConfig" in delivery.json). Used as a map key, so it has value equality over its
 * four fields.
 */
public class StreamfinderConfig {

	private String username;
	private String password;
	private String discoveryUri;
	private String serviceId;

	public StreamfinderConfig() {
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDiscoveryUri() {
		return discoveryUri;
	}

	public void setDiscoveryUri(String discoveryUri) {
		this.discoveryUri = discoveryUri;
	}

	/** The service id of the process using this config (adverts are made under it; discovery skips it). */
	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof StreamfinderConfig))
			return false;
		StreamfinderConfig other = (StreamfinderConfig) o;
		return Objects.equals(username, other.username) && Objects.equals(password, other.password)
				&& Objects.equals(discoveryUri, other.discoveryUri) && Objects.equals(serviceId, other.serviceId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, password, discoveryUri, serviceId);
	}
}
