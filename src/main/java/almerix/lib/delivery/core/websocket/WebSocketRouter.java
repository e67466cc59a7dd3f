package almerix.lib.delivery.core.websocket;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.tcp.AbstractRouter;
import almerix.lib.delivery.core.tcp.InMultiplexer;
import almerix.lib.delivery.core.tcp.OutMultiplexer;

/**
 * Same purpose as the Router in Push channel. But we handle the binary differently as
 * some of data might go unhandled. e.g Close frame
 *
 */
public class WebSocketRouter extends AbstractRouter{
	private InMultiplexer inMultiplexer ;

	private OutMultiplexer outMultiplexer;

	@Override
	public List<NamedHandler> getDefaultHandlers() {
		// The inbound handlers are listed before the outbound ones. The dams and notifiers are
		// inherited from AbstractRouter.
		List<NamedHandler> returnList = new ArrayList<NamedHandler>();
		returnList.add(inMultiplexer);
		returnList.add(decodeMessageDam);
		returnList.add(decodeStatusNotifier);
		returnList.add(outMultiplexer);
		returnList.add(encodeStatusNotifier);
		returnList.add(encodeMessageDam);
		return returnList;
	}

	@Inject
	public void setInMultiplexer(InMultiplexer inMultiplexer) {
		this.inMultiplexer = inMultiplexer;
		// The multiplexer is given the router's own byteVsMessageGroup map, so group registrations
		// made through the router are visible to it.
		inMultiplexer.setRegisteredMessageGroups(byteVsMessageGroup);
	}

	@Inject
	public void setOutMultiplexer(OutMultiplexer outMultiplexer) {
		this.outMultiplexer = outMultiplexer;
	}
}
