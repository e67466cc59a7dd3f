package almerix.lib.delivery.api;

import io.netty.channel.ChannelHandler;

/**
 * Interface for the handler with name, the name is going to derive from the
 * class enum and channel pipeline would use that
 */
public interface NamedHandler extends ChannelHandler {

	/**
	 * Used as the pipeline key by attach and detach. Netty rejects a duplicate name within one
	 * pipeline.
	 */
	String getName();
}
