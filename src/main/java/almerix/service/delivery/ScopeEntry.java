/*
 * Per-scope settings for the stream finder, advertising, auth and stream registry. The constructor
 * fills every section with a default object, so a scope whose JSON omits a section still returns a
 * non-null value for it, unless a setter is given null.
 */
package almerix.service.delivery;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import almerix.lib.delivery.module.auth.AuthEntryConfig;
import almerix.lib.delivery.module.streamregistry.StreamRegistryEntryConfig;
import almerix.lib.streamfinder.StreamfinderConfig;

/**
 * data class that holds all
 *
 */
public class ScopeEntry{
	StreamfinderConfig sfConfig;
	AdvertConfig adMuxConfig;
	AuthEntryConfig authConfig;
	@JsonUnwrapped StreamRegistryEntryConfig registryConfig;

	
	public ScopeEntry() {
		setSfConfig(new StreamfinderConfig());
		setAdMuxConfig(new AdvertConfig());
		setAuthConfig(new AuthEntryConfig());
		setRegistryConfig(new StreamRegistryEntryConfig());
	}
	
	public AdvertConfig getAdMuxConfig() {
		return adMuxConfig;
	}

	public void setAdMuxConfig(AdvertConfig advertConfig) {
		this.adMuxConfig = advertConfig;
	}

	public AuthEntryConfig getAuthConfig() {
		return authConfig;
	}

	public void setAuthConfig(AuthEntryConfig authConfig) {
		this.authConfig = authConfig;
	}

	public StreamRegistryEntryConfig getRegistryConfig() {
		return registryConfig;
	}

	public void setRegistryConfig(StreamRegistryEntryConfig registryConfig) {
		this.registryConfig = registryConfig;
	}

	public StreamfinderConfig getSfConfig() {
		return sfConfig;
	}

	public void setSfConfig(StreamfinderConfig sfConfig) {
		this.sfConfig = sfConfig;
	}
}
