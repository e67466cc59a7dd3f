/*
 * Joins a fragmented WebSocket message and its continuation frames into one frame, capping the
 * combined content at 65536 bytes, under a fixed handler name.
 */
package almerix.lib.delivery.core.websocket;

import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;

import almerix.lib.delivery.api.NamedHandler;

public class TransportWebSocketFrameAggregator extends WebSocketFrameAggregator implements NamedHandler{

	public TransportWebSocketFrameAggregator() {
		super(65536);
	}

	@Override
	public String getName() {
		return "TRANSPORT_WEBSOCKET_AGGREGATOR";
	}
}
