/*
 * Lists the three states a stream can take in the registry.
 */
package almerix.lib.delivery.module.streamregistry;

enum StreamState {

	REGISTERED,CONSUMED,DEREGISTERED;
	
}
