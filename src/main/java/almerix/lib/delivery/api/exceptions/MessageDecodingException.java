package almerix.lib.delivery.api.exceptions;

/**
 * Abstract class to be inherited by decoding exceptions. Attributes are:
 * <ul>
 * <li>{@link RouterMessageDecodingException}</li>: Type if exception thrown when decoding message in router layer.
 * <li>{@link TransportMessageDecodingException}</li>: Type if exception thrown when decoding message in transport layer.
 * </ul>
 */
public abstract class MessageDecodingException extends PipelineException{

	/**
	 * The subclasses differ only in type, so handlers can branch on the layer. Each holds just the
	 * underlying cause.
	 */
	public MessageDecodingException(Throwable ex) {
		super(ex);
	}

	public static class RouterMessageDecodingException extends MessageDecodingException {

		public RouterMessageDecodingException(Throwable cause) {
			super(cause);
		}
	}

	public static class TransportMessageDecodingException extends MessageDecodingException {

		public TransportMessageDecodingException(Throwable cause) {
			super(cause);
		}
	}
}
