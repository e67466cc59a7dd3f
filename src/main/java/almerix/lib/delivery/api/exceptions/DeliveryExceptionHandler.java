package almerix.lib.delivery.api.exceptions;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import almerix.lib.delivery.api.NamedHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link ChannelInboundHandlerAdapter} is to be used to catch any Delivery pipeline exception (
 * {@link PipelineException}).
 */
public abstract class DeliveryExceptionHandler extends ChannelInboundHandlerAdapter
												implements NamedHandler {

	private static Logger log = LoggerFactory.getLogger(DeliveryExceptionHandler.class);
	
	/**
	 * Catches any {@link PipelineException} and handles it by delegating to {@link #onException(PipelineException)}.
	 * Exceptions of any other type are only logged.
	 */
	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
		// Anything thrown by onException is logged, not rethrown, so it cannot re-enter the
		// pipeline and reach this handler again.
		try {
			//if it's a pipeline exception
			if( cause instanceof PipelineException){
				PipelineException pex = (PipelineException)cause;
				this.onException(pex);
			}
			else {
				// Other exceptions stop here: they are logged and not passed to the next handler.
				log.error("Error in ExceptionHandler. Expecting exception of type PipelineException", cause);
			}
		}
		catch(Exception ex){
			//print only, we don't wanna have a loop here..
			log.error("Error while handling Exception in ExceptionHandler", ex);
		}
	}

	/**
	 * Method to be implemented by child class to handle <code>PipelineException</code>
	 * 
	 * @param ex the caught pipeline exception
	 */
	public abstract void onException(PipelineException ex);

	@Override
	public String getName() {
		return "DELIVERY_EXCEPTION_HANDLER";
	}
}
