/*
 * Stand-in for the maker's access library (almerix.lib.access), which is not available here.
 * Builds the access request of an incoming client for a given access manager.
 */
package almerix.lib.access;

import almerix.lib.access.datastructure.AccessRequest;

public interface AccessRequestBuilder {

	/** The request to put to the access manager, or null when none can be made. */
	AccessRequest build(AccessManager am);
}
