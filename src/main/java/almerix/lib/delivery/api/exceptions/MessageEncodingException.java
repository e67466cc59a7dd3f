package almerix.lib.delivery.api.exceptions;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

/**
 * Abstract class to be inherited by encoding exceptions. Attributes are:
 * <ul>
 * <li>{@link RouterMessageEncodingException}</li>: Type if exception thrown when encoding message in router layer.
 * <li>{@link TransportMessageEncodingException}</li>: Type if exception thrown when encoding message in transport layer.
 * </ul>
 */
public abstract class MessageEncodingException extends PipelineException {

	public MessageEncodingException(Throwable ex) {
		super(ex);
	}

	public static class RouterMessageEncodingException extends MessageEncodingException {

		public RouterMessageEncodingException(Throwable cause) {
			super(cause);
		}
	}

	public static class TransportMessageEncodingException extends MessageEncodingException {

		public TransportMessageEncodingException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * {@link ChannelFutureListener} that fires appropriate {@link MessageEncodingException} if write fails.
	 */
	public static final ChannelFutureListener FIRE_ROUTER_ENCODE_EXCEPTION_ON_FAILURE = new ChannelFutureListener() {

		@Override
		public void operationComplete(ChannelFuture future) {
			if (!future.isSuccess()) {
				// A cause that is already a PipelineException is fired as is, so its context
				// fields are kept. Any other cause is wrapped so the exception handler receives a
				// PipelineException.
				if( ! (future.cause() instanceof PipelineException)){
					RouterMessageEncodingException encodingException = new RouterMessageEncodingException(future.cause());
					future.channel().pipeline().fireExceptionCaught(encodingException);
				}
				else {
					future.channel().pipeline().fireExceptionCaught(future.cause());
				}
			}
		}
	};

	/**
	 * {@link ChannelFutureListener} that fires appropriate {@link MessageEncodingException} if write fails.
	 */
	public static final ChannelFutureListener FIRE_TRANSPORT_ENCODE_EXCEPTION_ON_FAILURE = new ChannelFutureListener() {

		@Override
		public void operationComplete(ChannelFuture future) {
			if (! future.isSuccess()) {
				// This always wraps, even a cause that is already a PipelineException, so that
				// cause's context is reachable only through getCause.
				TransportMessageEncodingException encodingException = new TransportMessageEncodingException(future.cause());
				future.channel().pipeline().fireExceptionCaught(encodingException);
			}
		}
	};
}
