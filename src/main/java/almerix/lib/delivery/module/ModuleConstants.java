package almerix.lib.delivery.module;

/**
 * Module constant holder
 *
 */
public class ModuleConstants {

	/**
	 * For differentiating different stream instance. 
	 * In case there are more then duplex connection for one messageGroup. All cores tcp messageGroup (e.g User, AuthGroup) should no have 
	 * _INSTANCE name pattern. 
	 */
	public final static Character STREAM_DIFFERENTIATOR = '_';
	
}
