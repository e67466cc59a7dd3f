/*
 * Declares FullHttpRequest as a message type under a given group and id while contributing no
 * pipeline handlers of its own.
 */
package almerix.lib.delivery.core.messages;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.http.FullHttpRequest;

import java.util.List;

import almerix.lib.delivery.api.messages.IMessageGroup;

public class WrappedHttpRequestMessageClass extends BaseMessageClass<FullHttpRequest>
{
	public WrappedHttpRequestMessageClass(IMessageGroup group, byte id)
	{
		super(FullHttpRequest.class, group, id);
	}

	@Override
	public List<ChannelHandler> inboundHandlers(Channel c)
	{
		// Both directions give callers null, not an empty list.
		return null;
	}

	@Override
	public List<ChannelHandler> outboundHandlers(Channel c)
	{
		return null;
	}
}
