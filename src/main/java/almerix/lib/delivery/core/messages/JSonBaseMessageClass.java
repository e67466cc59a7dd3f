/*
 * Maps values of a given class to and from JSON with a supplied Jackson mapper. Inbound, a String
 * or ByteBuf is read into bytes and parsed into that class; outbound, any written object is
 * serialized into a new, exactly sized buffer. Each instance creates one sharable handler of each
 * kind and returns the same ones to every channel.
 */
package almerix.lib.delivery.core.messages;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.DeliveryCoreUtility;

public class JSonBaseMessageClass<T> extends BaseMessageClass<T>
{
	@ChannelHandler.Sharable
	private class InHandler extends ChannelInboundHandlerAdapter
	{
		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg)
		{
			byte[] jsonBytes=null;

			if (msg instanceof String)
			{
				jsonBytes=((String)msg).getBytes(StandardCharsets.UTF_8);
			}
			else if (msg instanceof ByteBuf)
			{
				ByteBuf buf = (ByteBuf)msg;
				jsonBytes=new byte[buf.readableBytes()];
				buf.readBytes(jsonBytes);
				
				// The bytes were copied out first, so the buffer can be freed before parsing
				// starts.
				DeliveryCoreUtility.release((ByteBuf)msg);
			}

			try
			{
				// A message that is neither String nor ByteBuf reaches the mapper with no bytes,
				// so parsing fails and takes the exception path below.
				T parsed = mapper.readValue(jsonBytes, instanceClass());
				ctx.fireChannelRead(parsed);
			} catch (Exception e)
			{
				// Failures go downstream as an exception followed by a read-complete event, and
				// nothing is forwarded as a read.
				ctx.fireExceptionCaught(e);
				ctx.fireChannelReadComplete();
			}

		}
	}
	
	@ChannelHandler.Sharable
	private class OutHandler extends ChannelOutboundHandlerAdapter
	{
		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
		{
			byte[] arr = mapper.writeValueAsBytes(msg);
			ByteBuf buf = ctx.alloc().buffer(arr.length);
			buf.writeBytes(arr);
			ctx.write(buf, promise);
		}
	}

	protected InHandler inH;
	protected OutHandler outH;

	private ObjectMapper mapper;

	public JSonBaseMessageClass(IMessageGroup group, Class<T> instanceClass, byte id
		, ObjectMapper mapper)
	{
		super(instanceClass, group, id);

		this.mapper=mapper;
		this.inH = new InHandler();
		this.outH =new OutHandler();
	}

	@Override
	public List<ChannelHandler> inboundHandlers(Channel c)
	{
		return Arrays.asList(new ChannelHandler[] { inH });
	}

	@Override
	public List<ChannelHandler> outboundHandlers(Channel c)
	{
		return Arrays.asList(new ChannelHandler[] { outH });
	}
}
