/*
 * An inbound handler that forwards events unchanged and marks a pipeline position: transport
 * handlers go before it, router handlers after it.
 */
package almerix.lib.delivery.api;

import com.google.inject.Singleton;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Singleton instance of the marker object to be placed in between transport and router
 *
 */
@Singleton
@ChannelHandler.Sharable
public class TransportRouterMarker extends ChannelInboundHandlerAdapter implements NamedHandler {

	/**
	 * Name both attach defaults look up; if absent they log an error and add nothing.
	 */
	public static final String TRANSPORT_ROUTER_MARKER = "TRANSPORT_ROUTER_MARKER";

	private static TransportRouterMarker TRMarker;

	private TransportRouterMarker() {

	}

	public static TransportRouterMarker getInstance() {
		if (TRMarker == null) {
			TRMarker = new TransportRouterMarker();
		}
		return TRMarker;
	}

	@Override
	public String getName() {
		return TRANSPORT_ROUTER_MARKER;
	}

}
