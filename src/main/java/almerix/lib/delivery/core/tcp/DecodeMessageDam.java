/*
 * Serializes inbound decoding so that the inbound handlers of only one message format sit in the
 * channel pipeline at a time. channelRead takes each wrapper and may let a per-group pre-parsing
 * hook drop it. Otherwise it forwards the wrapper downstream, holds it back, or swaps the
 * installed handlers first and then forwards it. Two injected buffers carry the shared state:
 * messagesInPipeline tracks messages forwarded but not yet reported decoded, and messagesInBuffer
 * holds messages waiting for a format change. signalDecodeFinished is expected once per forwarded
 * message; when the in-flight count reaches zero it releases one held message, installing its
 * handlers first.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Inject;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.util.ReferenceCounted;

import java.util.List;
import java.util.Map;

import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.core.DeliveryCoreUtility;
import almerix.lib.delivery.core.IMessageBuffer;
import almerix.lib.delivery.core.NettyMessageWrapper;
import almerix.lib.delivery.core.metainfo.MessageIdCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecodeMessageDam extends ChannelInboundHandlerAdapter implements NamedHandler
{
	private static Logger log = LoggerFactory.getLogger(DecodeMessageDam.class);

	/**
	 * Held-back messages; while this is non-empty every new message joins it, so arrival order is
	 * kept even for messages of the current format.
	 */
	private IMessageBuffer<NettyMessageWrapper> messagesInBuffer;
	/**
	 * Messages already fired downstream whose end of decoding has not yet been reported through
	 * signalDecodeFinished.
	 */
	private IMessageBuffer<NettyMessageWrapper> messagesInPipeline;
	/**
	 * Hooks keyed by the message-group id byte; when the map is null the pre-parsing step is
	 * skipped for every message.
	 */
	private Map<Byte, IPreParsingHook> preParsingHooks;
	/**
	 * Class whose inbound handlers are currently installed; it stays null until the first message,
	 * which therefore always goes through updatePipeline.
	 */
	private IMessageClass<?> lastDecodedMessageClass;
	private IRouter router;
    private MessageIdCode msgIdCode;

	public IMessageClass<?> getLastDecodedMessageClass()
    {
        return lastDecodedMessageClass;
    }

    public void setLastDecodedMessageClass(IMessageClass<?> lastDecodedMessageClass)
    {
        this.lastDecodedMessageClass = lastDecodedMessageClass;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
    {
        // Anything other than a NettyMessageWrapper fails this cast with ClassCastException; the
        // context is stored so that a later send from signalDecodeFinished fires on this read's
        // context.
        NettyMessageWrapper nettyMessageWrapper = (NettyMessageWrapper) msg;
        nettyMessageWrapper.setChannelHandlerContext(ctx);
        if (preParsingHooks != null)
        {
        	IPreParsingHook preParsingHook = preParsingHooks.get(nettyMessageWrapper.getMessageGroup().id());
        	if (preParsingHook != null)
        	{
        		// The endpoint is set before the hook runs so the hook can read it from the
        		// wrapper.
        		nettyMessageWrapper.setEndpoint(router.getEndPoint());
        		boolean parseEnabled = preParsingHook.processUnParsedMessage(nettyMessageWrapper);
        		// A message is dropped only when the hook refuses parsing and the wrapper has no
        		// value for msgIdCode; a message carrying that meta value is still decoded even if
        		// the hook returns false.
        		if (!parseEnabled && (!nettyMessageWrapper.hasMetaInformation() || nettyMessageWrapper.getMetaInformation(msgIdCode) == null))
        		{
        			// Nothing is fired downstream for a dropped message, and no later handler will
        			// consume its buffer, so this handler releases the buffer itself.
        			ctx.fireChannelReadComplete();
        			//discard current buffer associated with message so that
        			//reference count drops to zero . This is a reference count 
        			//increment location
        			if (nettyMessageWrapper.msg() instanceof ReferenceCounted)
        			{
        			    DeliveryCoreUtility.release((ReferenceCounted)nettyMessageWrapper.msg());
        			}
        			else
        			{
        			    log.warn ("Raw message is not reference counted?? {}", nettyMessageWrapper.msg());
        			}
        			
        			return;
        		}
        	}
        }
        
        if (messagesInBuffer.hasMessage())
        {
        	messagesInBuffer.pushMessage(nettyMessageWrapper);
        }
        else if (lastDecodedMessageClass != null)
        {
			// The same format reuses the installed handlers; otherwise the message waits while
			// others are in flight, and the handlers are swapped once none are.
			if (lastDecodedMessageClass.isSameFormat(nettyMessageWrapper.getMessageClass()))
			{
				sendMessageToPipeline(nettyMessageWrapper);
			}
			else if (messagesInPipeline.getMessageCount() > 0)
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
			// First message on this dam: no format's handlers are installed yet.
			updatePipeline(nettyMessageWrapper);
			sendMessageToPipeline(nettyMessageWrapper);
        }
    }

	private void sendMessageToPipeline(NettyMessageWrapper nettyMessageWrapper)
	{
		// The entry is counted before the read is fired, so it is already present if decoding
		// finishes while fireChannelRead is still running.
		messagesInPipeline.pushMessage(nettyMessageWrapper);
		nettyMessageWrapper.getChannelHandlerContext().fireChannelRead(nettyMessageWrapper.msg());
	}

	private void updatePipeline(NettyMessageWrapper nettyMessageWrapper)
	{
		ChannelPipeline pipeline = nettyMessageWrapper.getChannelHandlerContext().pipeline();
		if (lastDecodedMessageClass != null)
		{
			// A fresh handler list for the old class is built only to learn the handler classes;
			// Netty's remove(Class) removes the first handler of each type and throws
			// NoSuchElementException if none is present.
			List<ChannelHandler> existingReadHandlers = lastDecodedMessageClass.constructor().inboundHandlers(nettyMessageWrapper.getChannelHandlerContext().channel());
			for (ChannelHandler handler : existingReadHandlers)
			{
				pipeline.remove(handler.getClass());
			}
		}
		List<ChannelHandler> newReadHandlers = nettyMessageWrapper.getMessageClass().constructor().inboundHandlers(nettyMessageWrapper.getChannelHandlerContext().channel());
		for (ChannelHandler channelHandler : newReadHandlers)
		{
			// Each new handler goes just before DECODE_STATUS_NOTIFIER, keeping list order, and is
			// named by its toString; Netty rejects a second handler under a name already in the
			// pipeline.
			pipeline.addBefore("DECODE_STATUS_NOTIFIER", channelHandler.toString(), channelHandler);
		}
		lastDecodedMessageClass = nettyMessageWrapper.getMessageClass();
	}

    @Override
    public String getName()
    {
        return "DECODE_MESSAGE_DAM";
    }

	public NettyMessageWrapper signalDecodeFinished()
	{
		// Retires one in-flight entry and returns it to the caller.
		NettyMessageWrapper returnObject = messagesInPipeline.popMessage();
		if (messagesInPipeline.getMessageCount() == 0)
		{
			// Only one held message is released here, and its handlers are reinstalled even if it
			// has the same format; the remaining held messages wait for its own decode-finished
			// signal.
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
	
	@Inject
	private void setMessageIdCode(MessageIdCode code)
	{
	    msgIdCode = code;
	}

    public Map<Byte, IPreParsingHook> getPreParsingHooks()
    {
        return preParsingHooks;
    }

    public void setPreParsingHooks(Map<Byte, IPreParsingHook> preParsingHooks)
    {
        this.preParsingHooks = preParsingHooks;
    }

    public IRouter getRouter()
    {
        return router;
    }

    public void setRouter(IRouter router)
    {
        this.router = router;
    }
}
