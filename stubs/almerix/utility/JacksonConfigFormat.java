/*
 * Stand-in for the maker's utility library (almerix.utility), which is not available here.
 * The formats JacksonConfig can read: JSON only.
 */
package almerix.utility;

public enum JacksonConfigFormat {
	JSON
}
