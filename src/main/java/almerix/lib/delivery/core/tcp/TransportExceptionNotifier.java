/*
 * Tags errors that pass the transport layer as transport errors. Outgoing writes get the transport
 * encode-failure listener in place of the router one, and inbound exceptions that are not a
 * PipelineException are wrapped as transport decoding exceptions.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Singleton;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.exceptions.MessageDecodingException;
import almerix.lib.delivery.api.exceptions.MessageEncodingException;
import almerix.lib.delivery.api.exceptions.PipelineException;

@ChannelHandler.Sharable
@Singleton
public class TransportExceptionNotifier extends ChannelDuplexHandler implements NamedHandler {
	@Override
	public void write(ChannelHandlerContext ctx, Object msg,
			ChannelPromise promise) throws Exception {
		// After the swap, a failed write is reported through the transport encode listener instead
		// of the router listener.
		if(promise!=null){
			promise.removeListener(MessageEncodingException.FIRE_ROUTER_ENCODE_EXCEPTION_ON_FAILURE);
			promise.addListener(MessageEncodingException.FIRE_TRANSPORT_ENCODE_EXCEPTION_ON_FAILURE);
		}
		ctx.write(msg, promise);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		// An existing PipelineException passes through unchanged, so errors that are already
		// classified keep their type.
		if (!(cause instanceof PipelineException)){
			ctx.fireExceptionCaught(new MessageDecodingException.TransportMessageDecodingException(cause));
		}else{
			ctx.fireExceptionCaught(cause);
		}
	}
	
	@Override
	public String getName() {
		return "TRANSPORT_EXCEPTION_NOTIFIER";
	}
}
