/*
 * Decodes raw bytes into WebSocket frames, requiring masked frames as clients send them,
 * permitting extension bits and capping each frame payload at 65536 bytes.
 */
package almerix.lib.delivery.core.websocket;

import io.netty.handler.codec.http.websocketx.WebSocket13FrameDecoder;

import almerix.lib.delivery.api.NamedHandler;

public class TransportWebSocketFrameDecoder extends WebSocket13FrameDecoder implements NamedHandler {

	public TransportWebSocketFrameDecoder() {
		super(true, true, 65536);
	}

	@Override
	public String getName() {
		return "TRANSPORT_WEBSOCKET_DECODER";
	}
}
