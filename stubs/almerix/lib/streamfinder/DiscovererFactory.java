/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * Makes discoverers for the service id in the config, optionally limited to one scope.
 */
package almerix.lib.streamfinder;

public class DiscovererFactory {

	/** A discoverer that sees the adverts of every scope and never picks config's own service id. */
	public Discoverer create(StreamfinderConfig config) {
		return new Discoverer(config.getServiceId(), null);
	}

	/** A discoverer that sees only the adverts made for that scope and never picks config's own service id. */
	public Discoverer create(StreamfinderConfig config, String scope) {
		return new Discoverer(config.getServiceId(), scope);
	}
}
