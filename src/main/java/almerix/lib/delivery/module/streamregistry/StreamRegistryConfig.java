/*
 * Holds the registry's scope database, a map from scope key to entry config that starts empty.
 * @JsonIgnore makes Jackson leave the map out of JSON binding.
 */
package almerix.lib.delivery.module.streamregistry;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class StreamRegistryConfig {

	@JsonIgnore
	Map<String,StreamRegistryEntryConfig> scopeDb;

    public StreamRegistryConfig() {
        setScopeDb(new HashMap<>());
    }


	public void setScopeDb(Map<String, StreamRegistryEntryConfig> scopeDb) {
		this.scopeDb = scopeDb;
	}

	public Map<String,StreamRegistryEntryConfig> getScopeDb() {
		return scopeDb;
	}
}
