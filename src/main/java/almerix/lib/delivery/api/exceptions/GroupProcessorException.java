/*
 * Wraps a throwable as a PipelineException subtype, keeping it as the cause with a null message.
 */
package almerix.lib.delivery.api.exceptions;

public class GroupProcessorException extends PipelineException {

	public GroupProcessorException(Throwable cause) {
		super(cause);
	}
}
