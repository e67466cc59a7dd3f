package almerix.lib.delivery.core.websocket;

import io.netty.handler.codec.http.websocketx.WebSocket13FrameEncoder;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.Constants;

public class TransportWebSocketFrameEncoder extends WebSocket13FrameEncoder implements NamedHandler {

	public TransportWebSocketFrameEncoder() {
		// Server side: frames sent to the client are not masked.
		super(false);
	}

	@Override
	public String getName() {
		return Constants.TRANSPORT_WEBSOCKET_ENCODER;
	}
}
