package almerix.lib.delivery.api.exceptions;

/**
 * Exception thrown when a request message cant be processed.
 */
public class RequestException extends RuntimeException {

	public RequestException(Throwable cause) {
		super(cause);
	}

	/**
	 * This is not a PipelineException, so DeliveryExceptionHandler only logs it.
	 */
	public RequestException() {
	}

	public RequestException(String message){
		super(message);
	}
}
