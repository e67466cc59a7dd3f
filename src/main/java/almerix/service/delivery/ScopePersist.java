/*
 * Read-only copy of the scope-name-to-persistence-unit map; get returns null for an unknown scope.
 */
package almerix.service.delivery;

import java.util.HashMap;
import java.util.Map;

public final class ScopePersist{
	final Map<String, String> mapper;
	
	public ScopePersist(Map<String, String> mapper){
		this.mapper = new HashMap<>(mapper);
	}
	
	public String get(String scope){
		return mapper.get(scope);
	}
}
