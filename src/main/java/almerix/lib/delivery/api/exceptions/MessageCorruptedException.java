/*
 * Signals a PipelineException that carries only a text message and no cause.
 */
package almerix.lib.delivery.api.exceptions;

public class MessageCorruptedException extends PipelineException {

	public MessageCorruptedException(String message){
		super(message);
	}
}
