/*
 * Outbound counterpart of the decode dam. write records each wrapper's context and promise, then
 * forwards the wrapper, holds it in messagesInBuffer, or swaps the outbound handlers before
 * forwarding it. A message may skip encoding when encodeMessage() is false; then no handlers are
 * installed, and isLastMessagePassedThroughEncoding tracks whether the current class's handlers
 * are present. signalEncodeFinished retires one in-flight entry and, once none remain, releases
 * one held message.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Inject;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.util.List;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.core.IMessageBuffer;
import almerix.lib.delivery.core.NettyMessageWrapper;

/**
 * This class is part of pipeline optimization. In Pipeline optimization
 * proxy handlers that serialize the writing into pipeline based on message
 * class are created.
 */
public class EncodeMessageDam extends ChannelOutboundHandlerAdapter implements NamedHandler
{
	private IMessageBuffer<NettyMessageWrapper> messagesInBuffer;
	private IMessageBuffer<NettyMessageWrapper> messagesInPipeline;
	private IMessageClass<?> lastEncodedMessageClass;
	/**
	 * True only while the outbound handlers of lastEncodedMessageClass are installed;
	 * updatePipeline removes old handlers only in that case.
	 */
	private boolean isLastMessagePassedThroughEncoding;

	public IMessageClass<?> getLastEncodedMessageClass()
    {
        return lastEncodedMessageClass;
    }

    public void setLastEncodedMessageClass(IMessageClass<?> lastEncodedMessageClass)
    {
        this.lastEncodedMessageClass = lastEncodedMessageClass;
    }

    public boolean isLastMessagePassedThroughEncoding()
    {
        return isLastMessagePassedThroughEncoding;
    }

    public void setLastMessagePassedThroughEncoding(boolean isLastMessagePassedThroughEncoding)
    {
        this.isLastMessagePassedThroughEncoding = isLastMessagePassedThroughEncoding;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
    {
        NettyMessageWrapper nettyMessageWrapper = (NettyMessageWrapper) msg;
        nettyMessageWrapper.setChannelHandlerContext(ctx);
        // The caller's promise is kept so that a write released later from signalEncodeFinished
        // still completes it.
        nettyMessageWrapper.setPromise(promise);
        if (messagesInBuffer.hasMessage())
        {
        	messagesInBuffer.pushMessage(nettyMessageWrapper);
        }
        else if (lastEncodedMessageClass != null)
        {
			// A message is held only while others are in flight and it differs in format or in
			// encoding mode; for example, with two messages in flight, an unencoded message after
			// encoded ones is buffered. In every other case, including a same-format message with
			// others in flight, updatePipeline runs before the send.
			if (messagesInPipeline.getMessageCount() > 0  && (!lastEncodedMessageClass.isSameFormat(nettyMessageWrapper.getMessageClass()) ||
				isLastMessagePassedThroughEncoding != nettyMessageWrapper.encodeMessage()))
			{
				messagesInBuffer.pushMessage(nettyMessageWrapper);
			}
			else
			{
				updatePipeline(nettyMessageWrapper);
				sendMessageToPipeline(nettyMessageWrapper);
			}
        }
        else
        {
			updatePipeline(nettyMessageWrapper);
			sendMessageToPipeline(nettyMessageWrapper);
        }
    }

    @Override
    public String getName()
    {
        return "ENCODE_MESSAGE_DAM";
    }

    private void updatePipeline(NettyMessageWrapper nettyMessageWrapper)
    {
        ChannelPipeline pipeline = nettyMessageWrapper.getChannelHandlerContext().pipeline();
        if (lastEncodedMessageClass != null && isLastMessagePassedThroughEncoding)
        {
            List<ChannelHandler> existingWriteHandlers = lastEncodedMessageClass.constructor().outboundHandlers(nettyMessageWrapper.getChannelHandlerContext().channel());
            for (ChannelHandler handler : existingWriteHandlers)
            {
                pipeline.remove(handler.getClass());
            }
        }
        if (nettyMessageWrapper.encodeMessage())
        {
            List<ChannelHandler> newWriteHandlers = nettyMessageWrapper.getMessageClass().constructor().outboundHandlers(nettyMessageWrapper.getChannelHandlerContext().channel());
            for (ChannelHandler channelHandler : newWriteHandlers)
            {
                // Each handler is inserted directly after the notifier, so a list [A, B] ends up
                // as notifier, B, A; outbound writes run from tail to head, so A sees the write
                // first, then B, then the notifier.
                pipeline.addAfter("ENCODE_STATUS_NOTIFIER", channelHandler.toString(), channelHandler);
            }
            isLastMessagePassedThroughEncoding = true;
        }
        else
        {
            isLastMessagePassedThroughEncoding = false;
        }
        lastEncodedMessageClass = nettyMessageWrapper.getMessageClass();
    }

	private void sendMessageToPipeline(NettyMessageWrapper nettyMessageWrapper)
	{
		messagesInPipeline.pushMessage(nettyMessageWrapper);
		// The original promise goes with the forwarded write, so completion reaches the writer.
		nettyMessageWrapper.getChannelHandlerContext().write(nettyMessageWrapper.msg(), nettyMessageWrapper.getPromise());
	}

	public NettyMessageWrapper signalEncodeFinished()
	{
		NettyMessageWrapper returnObject = messagesInPipeline.popMessage();
		if (messagesInPipeline.getMessageCount() == 0)
		{
			NettyMessageWrapper nextMessage = messagesInBuffer.popMessage();
			if (nextMessage != null)
			{
				updatePipeline(nextMessage);
				sendMessageToPipeline(nextMessage);
			}
		}
		return returnObject;
	}

	@Inject
	private void setMessagesInBuffer(IMessageBuffer<NettyMessageWrapper> nettyMessageBuffer)
	{
		this.messagesInBuffer = nettyMessageBuffer;
	}

	@Inject
	private void setMessagesInPipeline(IMessageBuffer<NettyMessageWrapper> messagesInPipeline)
	{
		this.messagesInPipeline = messagesInPipeline;
	}
}
