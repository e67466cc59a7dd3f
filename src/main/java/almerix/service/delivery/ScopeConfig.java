/*
 * Maps scope names to their ScopeEntry settings; the map starts as an empty, mutable HashMap.
 */
package almerix.service.delivery;

import java.util.HashMap;
import java.util.Map;

public class ScopeConfig{
	Map<String, ScopeEntry> scopes;
	
	public ScopeConfig() {
		setScopes(new HashMap<>());
	}

	public Map<String, ScopeEntry> getScopes() {
		return scopes;
	}

	public void setScopes(Map<String, ScopeEntry> scopes) {
		this.scopes = scopes;
	}
}
