/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * Makes the advertiser of a scope for the service id in the config.
 */
package almerix.lib.streamfinder;

public class AdvertiserFactory {

	/** An advertiser for config's service id in that scope (not connected yet). */
	public Advertiser create(StreamfinderConfig config, String scope) {
		return new Advertiser(config.getServiceId(), scope);
	}
}
