package almerix.lib.delivery.api;

import almerix.lib.delivery.api.events.EPEvent;

/**
 * Gets EPEvent callbacks from whatever IEndPointEventSource it is attached to.
 */
public interface IEndPointListener {

	/**
	 * @param epEvent ~ event which carries the endpoint itself and the event type
	 * bridge for the events happening within pipeline such as closeEvent
	 */
	void onEvent(EPEvent epEvent);
}
