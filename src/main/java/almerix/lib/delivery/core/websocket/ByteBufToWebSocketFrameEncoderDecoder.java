package almerix.lib.delivery.core.websocket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.DeliveryCoreUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basically we wrap a data object with Netty's Frame object
 *
 */
public class ByteBufToWebSocketFrameEncoderDecoder  extends ChannelDuplexHandler implements NamedHandler {

	private static Logger log = LoggerFactory.getLogger( ByteBufToWebSocketFrameEncoderDecoder.class);

	/**
	 * Inbound frames are unwrapped to their payload, so later handlers see plain ByteBufs. Close
	 * and pong frames are released here and go no further; pings are answered here.
	 */
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// Only WebSocketFrame messages are expected here; any other type fails this cast.
		WebSocketFrame frame = (WebSocketFrame) msg;
		if(frame instanceof CloseWebSocketFrame){
			log.trace("Close Frame received {}", ctx.channel().toString());
			//time to close if client want
			//TODO how to handle server request
			DeliveryCoreUtility.release(frame);
		}else if(frame instanceof PingWebSocketFrame){
			// A ping is answered with a pong carrying its payload, toward the frame encoder.
			ctx.writeAndFlush(new PongWebSocketFrame(frame.content()));
		}else if(frame instanceof PongWebSocketFrame){
			DeliveryCoreUtility.release(frame);
		}else{
			ByteBuf content = frame.content();
			// The content buffer is passed on without being released, so the next handler takes
			// ownership of it.
			ctx.fireChannelRead(content);
		}
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		if(!(msg instanceof ByteBuf)){
			log.error("Error Encoding input data to Frame. Expecing ByteBuf");
		}else{
			// Outbound ByteBufs are wrapped as binary frames, and the frame takes the buffer as
			// its content.
			ByteBuf binaryData = (ByteBuf)msg;
			BinaryWebSocketFrame b = new BinaryWebSocketFrame(binaryData);
			ctx.write(b,promise);
		}
	}

	@Override
	public String getName() {
		return "BYTEBUF_TO_WESOCKET_FRAME_ENCODER_DECODER";
	}
}
