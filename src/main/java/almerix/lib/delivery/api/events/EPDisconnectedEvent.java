package almerix.lib.delivery.api.events;

import almerix.lib.delivery.api.IEndPoint;

/**
 * Event fired when an EndPoint has been disconnected.
 */
public class EPDisconnectedEvent extends EPEvent {

	/**
	 * This event carries only the endpoint, which listeners read through getEndpoint.
	 */
	public EPDisconnectedEvent(IEndPoint ep) {
		super(ep);
	}
}
