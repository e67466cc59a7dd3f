/*
 * Supplies the handlers for a WebSocket channel and fits keep-alive timing to each channel as it
 * attaches. getDefaultHandlers returns them in a fixed order: flusher, frame encoder, frame
 * decoder, aggregator, the converter between frames and ByteBufs, idle notifier and listener, then
 * exception notifier. attach runs the base attach first. Then, when the channel's keep-alive
 * attribute is true, it swaps the idle notifier in the pipeline for one timed by that channel's
 * interval. The handlers arrive through injected setters, so the list is complete only after
 * injection.
 */
package almerix.lib.delivery.core.websocket;

import com.google.inject.Inject;

import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.keepalive.IdleStateNotifier;
import almerix.lib.delivery.core.keepalive.KeepAliveConstants;
import almerix.lib.delivery.core.tcp.AbstractTransport;
import almerix.lib.delivery.core.tcp.DataFlusher;

public class WebSocketTransport extends AbstractTransport {

	private TransportWebSocketFrameAggregator  transportWebSocketFrameAggregator;

	private TransportWebSocketFrameDecoder transportWebSocketFrameDecoder;

	private TransportWebSocketFrameEncoder transportWebSocketFrameEncoder;

	private ByteBufToWebSocketFrameEncoderDecoder byteBufToWebSocketFrameEncoderDecoder;

	/* (non-Javadoc)
	 * @see almerix.lib.delivery.core.tcp.AbstractTransport#getDefaultHandlers()
	 */
	@Override
	public List<NamedHandler> getDefaultHandlers() {
		// The idle notifier added here is whatever the field holds at call time; attach may later
		// replace it in the pipeline and in the field.
		List<NamedHandler> returnList = new ArrayList<NamedHandler>();
		returnList.add(dataFlusher);
		returnList.add(transportWebSocketFrameEncoder);
		returnList.add(transportWebSocketFrameDecoder);
		returnList.add(transportWebSocketFrameAggregator);
		returnList.add(byteBufToWebSocketFrameEncoderDecoder);
		returnList.add(idleStateNotifier);
		returnList.add(idleStateListener);
		returnList.add(transportExceptionNotifier);
		return returnList;
	}

	protected void checkAndAddKeepAlive(List<NamedHandler> returnList) {
		// A null Boolean counts as disabled, which is why the null check comes before unboxing.
		Boolean isEnabled = this.getEndPoint().getState(KeepAliveConstants.ATTR_KEEP_ALIVE);
		if(isEnabled != null && isEnabled){
			Integer keepAliveInterval = this.getEndPoint().getState(KeepAliveConstants.ATTR_KEEP_ALIVE_INTERVAL);
			// With no stored interval the notifier falls back to 5000 ms.
			if(null == keepAliveInterval){
				keepAliveInterval = 5000;
			}
			// The interval is passed as the third time value in milliseconds, with zeros for the
			// first two; an interval of 3000 yields a 3000 ms notifier.
			idleStateNotifier = new IdleStateNotifier(0, 0, keepAliveInterval,TimeUnit.MILLISECONDS);
			// Unlike getDefaultHandlers, this adds the notifier and listener only when keep-alive
			// is enabled.
			returnList.add(idleStateNotifier);
			returnList.add(idleStateListener);
		}
	}

	@Override
	@Inject
	public void setDataFlusher(DataFlusher dataFlusher) {
		this.dataFlusher = dataFlusher;
	}
	
	@Inject
	public void setTransportWebSocketFrameAggregator(TransportWebSocketFrameAggregator transportWebSocketFrameAggregator) {
		this.transportWebSocketFrameAggregator = transportWebSocketFrameAggregator;
	}
	
	@Inject
	public void setTransportWebSocketFrameDecoder(TransportWebSocketFrameDecoder transportWebSocketFrameDecoder) {
		this.transportWebSocketFrameDecoder = transportWebSocketFrameDecoder;
	}

	@Inject
	public void setTransportWebSocketFrameEncoder(TransportWebSocketFrameEncoder transportWebSocketFrameEncoder) {
		this.transportWebSocketFrameEncoder = transportWebSocketFrameEncoder;
	}

	public ByteBufToWebSocketFrameEncoderDecoder getByteBufToWebSocketFrameEncoderDecoder() {
		return byteBufToWebSocketFrameEncoderDecoder;
	}

	@Inject
	public void setByteBufToWebSocketFrameEncoderDecoder( ByteBufToWebSocketFrameEncoderDecoder byteBufToWebSocketFrameEncoderDecoder) {
		this.byteBufToWebSocketFrameEncoderDecoder = byteBufToWebSocketFrameEncoderDecoder;
	}

	@Override
	public void attach(ChannelPipeline pipeline) {
		// The base attach must run first: the replace below looks the notifier up by name, and
		// Netty's replace throws if no handler of that name is in the pipeline.
		super.attach(pipeline);
		// These settings come from channel attributes rather than from the endpoint state used by
		// checkAndAddKeepAlive; a null value means disabled.
		Boolean isEnabled = pipeline.channel().attr(KeepAliveConstants.ATTR_KEEP_ALIVE).get();
		if(isEnabled != null && isEnabled){
			Integer keepAliveInterval = pipeline.channel().attr(KeepAliveConstants.ATTR_KEEP_ALIVE_INTERVAL).get();
			if(null == keepAliveInterval){
				keepAliveInterval = 5000;
			}
			// A fresh notifier is built for each enabled channel and stored in the field,
			// overwriting the previous one.
			idleStateNotifier = new IdleStateNotifier(0, 0, keepAliveInterval,TimeUnit.MILLISECONDS);
			// The old and new names are the same, so the handler keeps its name and position and
			// only its timing changes.
			pipeline.replace(idleStateNotifier.getName(),idleStateNotifier.getName(), idleStateNotifier);
		}
	}

}
