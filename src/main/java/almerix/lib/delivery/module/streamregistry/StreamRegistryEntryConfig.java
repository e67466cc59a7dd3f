/*
 * Holds one scope entry's persistence unit name. It starts as an empty string, so the getter
 * returns non-null until it is set to null.
 */
package almerix.lib.delivery.module.streamregistry;

public class StreamRegistryEntryConfig {

	String persistenceUnit;
	
	public StreamRegistryEntryConfig(){
		setPersistenceUnit("");
	}
	

	public String getPersistenceUnit() {
		return persistenceUnit;
	}
	
	

	public void setPersistenceUnit(String persistenceUnit) {
		this.persistenceUnit = persistenceUnit;
	}
}
