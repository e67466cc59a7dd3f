package almerix.lib.delivery.api.messages;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import java.util.List;

/**
 * Provides means to encapsulating the creation of
 * encode/decode handlers for a specific NetworkMessageType
 */
public interface IPipelineConstructor {

	/**
	 * @param clientCh the channel the handlers are created for
	 * @return a list of inbound channel handlers
	 */
	public List<ChannelHandler> inboundHandlers(final Channel clientCh);

	/**
	 * @param clientCh the channel the handlers are created for
	 * @return a list of outbound channel handlers
	 */
	public List<ChannelHandler> outboundHandlers(final Channel clientCh);

}
