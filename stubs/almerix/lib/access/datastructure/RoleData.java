/*
 * Stand-in for the maker's access library (almerix.lib.access), which is not available here.
 * The roles of a user as a user store describes them (no store here has any).
 */
package almerix.lib.access.datastructure;

public interface RoleData {
}
