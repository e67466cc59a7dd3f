/*
 * Unchecked exception EndPoint throws when a message names another endpoint.
 */
package almerix.lib.delivery.core;

public class EndPointMismatchException extends RuntimeException {

}
