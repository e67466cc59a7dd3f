package almerix.lib.delivery.api.events;

import almerix.lib.delivery.api.IEndPoint;

/**
 * Event fired when an EndPoint has fully connected.
 */
public class EPConnectedEvent extends EPEvent {

	/**
	 * This event carries only the endpoint, which listeners read through getEndpoint.
	 */
	public EPConnectedEvent(IEndPoint ep) {
		super(ep);
	}
}
