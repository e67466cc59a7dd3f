/*
 * Carries messages with no payload. Outbound, whatever is written is replaced by an empty buffer;
 * inbound, whatever arrives is released and replaced by one shared placeholder object. One
 * sharable handler of each kind is created per message class and handed to every channel that asks
 * for its handlers.
 */
package almerix.lib.delivery.core.messages;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCounted;

import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IPipelineConstructor;
import almerix.lib.delivery.core.DeliveryCoreUtility;

public class EmptyMessageClass implements IMessageClass<Object>, IPipelineConstructor
{
	private IMessageGroup messageGroup;
	/**
	 * The same instance is fired for every read, whatever was actually received.
	 */
	static final Object dummyObject = new Object();
	private byte classId;
	
	@ChannelHandler.Sharable
	private class OutHandler extends ChannelOutboundHandlerAdapter
	{
		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
		{
			// The buffer has capacity 1 but nothing is written into it, so zero readable bytes go
			// out and the written msg itself is never forwarded.
			ByteBuf buf = ctx.alloc().buffer(1);
			ctx.write(buf, promise);
		}
	}

	@ChannelHandler.Sharable
	private class InHandler extends ChannelInboundHandlerAdapter
	{
		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg)
		{
			// Reference-counted input is released here because it is not passed on; any other
			// object is simply dropped.
			if (msg instanceof ReferenceCounted) DeliveryCoreUtility.release((ReferenceCounted)msg);
			
			ctx.fireChannelRead(dummyObject);
		}
	}
	
	private OutHandler outH;
	private InHandler inH;

	public EmptyMessageClass(IMessageGroup messageGroup, byte classId)
	{
		this.messageGroup = messageGroup;
		this.classId=classId;
		this.outH=new OutHandler();
		this.inH=new InHandler();
	}

	@Override
	public byte id()
	{
		return classId;
	}

	@Override
	public IMessageGroup group()
	{
		return messageGroup;
	}
	
	@Override
	public Class<Object> instanceClass()
	{
		return Object.class;
	}

	@Override
	public IPipelineConstructor constructor()
	{
		return this;
	}

	@Override
	public List<ChannelHandler> outboundHandlers(Channel c)
	{
		return Arrays.asList(new ChannelHandler[]{outH});
	}

	@Override
	public List<ChannelHandler> inboundHandlers(Channel c)
	{
		return Arrays.asList(new ChannelHandler[]{inH});
	}
}
