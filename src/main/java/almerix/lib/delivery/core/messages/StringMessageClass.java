/*
 * Sends and receives plain text as UTF-8. Outbound, any object's toString() is encoded into a new
 * buffer; inbound, Netty's StringDecoder turns each received buffer into a String. The same two
 * handler instances are returned for every channel.
 */
package almerix.lib.delivery.core.messages;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.string.StringDecoder;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;

public class StringMessageClass extends BaseMessageClass<String>
{
	@ChannelHandler.Sharable
	private class OutHandler extends ChannelOutboundHandlerAdapter
	{
		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
		{
			// Relies on toString(), so any object is accepted for writing, not only String.
			byte[] arr = msg.toString().getBytes(StandardCharsets.UTF_8);
			ByteBuf buf = ctx.alloc().buffer(arr.length);
			buf.writeBytes(arr);
			ctx.write(buf, promise);
		}
	}

	private StringDecoder inH;
	private OutHandler outH;

	public StringMessageClass(IMessageGroup group, byte id)
	{
		super(String.class, group, id);
		// StringDecoder decodes each inbound buffer as it arrives, without framing, so one buffer
		// read yields one String.
		this.inH = new StringDecoder(Charset.forName("UTF-8"));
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
