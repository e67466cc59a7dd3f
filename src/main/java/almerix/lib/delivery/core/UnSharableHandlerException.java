/*
 * A checked exception with no message, cause or fields of its own.
 */
package almerix.lib.delivery.core;

public class UnSharableHandlerException extends Exception{
	private static final long serialVersionUID = 8707045199518765538L;

}
