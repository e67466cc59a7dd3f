/*
 * Holds the name prefix for meta information headers and query parameters, shared by the HTTP in
 * and out multiplexers.
 */
package almerix.lib.delivery.core.http;

class Const {
  final public static String META_INFO_HEADER_PREFIX = "X-META-";
}
