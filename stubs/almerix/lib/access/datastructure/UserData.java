/*
 * Stand-in for the maker's access library (almerix.lib.access), which is not available here.
 * A user as a user store describes it.
 */
package almerix.lib.access.datastructure;

public interface UserData {

	String getUsername();
}
