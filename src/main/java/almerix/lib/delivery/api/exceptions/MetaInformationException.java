package almerix.lib.delivery.api.exceptions;

/**
 * Exception thrown while processing a meta-information, either on encoding or decoding.
 */
public class MetaInformationException extends PipelineException {

	public MetaInformationException(Throwable cause) {
		super(cause);
	}
	/**
	 * This is the message-only form, for failures with no underlying exception.
	 */
	public MetaInformationException(String message) {
		super(message);
	}
}
