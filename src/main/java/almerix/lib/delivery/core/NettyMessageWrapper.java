/*
 * Extends MessageWrapper with the Netty context and promise of a pending write, and can copy an
 * existing wrapper while keeping a reference to it.
 */
package almerix.lib.delivery.core;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.MessageWrapper;

public class NettyMessageWrapper extends MessageWrapper{

	private ChannelHandlerContext channelHandlerContext;
	private ChannelPromise promise;
	private MessageWrapper original;

	public NettyMessageWrapper(Object msg, IMessageClass<?> msgCls) {
		super(msg, msgCls);
	}

	/**
	 * Copies the payload, message class, endpoint and meta information, and passes the source's
	 * encodeMessage() result to super.encodeMessage; the source is kept so original() can return
	 * it.
	 */
	public NettyMessageWrapper(MessageWrapper messageWrapper) {
		super(messageWrapper.msg(), messageWrapper.getMessageClass());
		this.setEndpoint(messageWrapper.getEndpoint());
		this.setMetaInformation(messageWrapper.getMetaInformation());
		super.encodeMessage(messageWrapper.encodeMessage());
		this.original = messageWrapper;
	}

	public ChannelHandlerContext getChannelHandlerContext() {
		return channelHandlerContext;
	}

	public void setChannelHandlerContext(ChannelHandlerContext channelHandlerContext) {
		this.channelHandlerContext = channelHandlerContext;
	}

	public ChannelPromise getPromise() {
		return promise;
	}

	public void setPromise(ChannelPromise promise) {
		this.promise = promise;
	}

	public MessageWrapper original(){
		return original;
	}
}
