/*
 * Binds a message type T to full HTTP requests through a pluggable converter: inbound requests are
 * turned into an Optional of T, and outbound values of T are turned into requests. Other messages
 * pass through both handlers unchanged, and one sharable handler of each kind is reused for every
 * channel.
 */
package almerix.lib.delivery.core.messages;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.DeliveryCoreUtility;

public class HttpRequestConverterMessageClass<T> extends BaseMessageClass<T>
{
	private INettyHttpRequestConverter<T> converter;
	private InHandler ih;
	private OutHandler oh;

	@ChannelHandler.Sharable
	private class InHandler extends ChannelInboundHandlerAdapter
	{
		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg)
		{
			if (msg instanceof FullHttpRequest)
			{
				Optional<T> converted = converter.convert((FullHttpRequest) msg);
				
				// The request is released right after conversion, so the converter must not keep
				// references to its content; the Optional is forwarded even when empty.
				DeliveryCoreUtility.release((FullHttpRequest)msg);
				
				ctx.fireChannelRead(converted);
			}
			else
			{
				ctx.fireChannelRead(msg);
			}
		}
	}
	
	@ChannelHandler.Sharable
	private class OutHandler extends ChannelOutboundHandlerAdapter
	{
		@SuppressWarnings("unchecked")
		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
		{
			// Matching uses the runtime class given to the constructor, so instances of its
			// subclasses are converted too.
			if (instanceClass().isInstance(msg))
			{
				FullHttpRequest converted = converter.convert((T) msg);
				ctx.write(converted, promise);
			}
			else
			{
				ctx.write(msg, promise);
			}
		}
	}

	public HttpRequestConverterMessageClass(IMessageGroup group, Class<T> instanceClass, byte id, INettyHttpRequestConverter<T> converter)
	{
		super(instanceClass, group, id);

		this.converter=converter;
		this.ih = new InHandler();
		this.oh =new OutHandler();
	}

	@Override
	public List<ChannelHandler> inboundHandlers(Channel c)
	{
		return Arrays.asList(new ChannelHandler[] { ih });
	}

	@Override
	public List<ChannelHandler> outboundHandlers(Channel c)
	{
		return Arrays.asList(new ChannelHandler[] { oh });
	}
}
