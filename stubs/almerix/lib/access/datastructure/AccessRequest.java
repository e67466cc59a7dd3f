/*
 * Stand-in for the maker's access library (almerix.lib.access), which is not available here.
 * A request for access made on behalf of a user.
 */
package almerix.lib.access.datastructure;

public interface AccessRequest {

	/** The name of the user the request is made for. */
	String getUsername();
}
