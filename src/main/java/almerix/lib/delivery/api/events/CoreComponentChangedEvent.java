package almerix.lib.delivery.api.events;

import almerix.lib.delivery.api.CoreComponent;
import almerix.lib.delivery.api.IEndPoint;

/**
 * Event fired when a core component changes for an endpoint.
 */
public class CoreComponentChangedEvent extends EPEvent {

	/** The new component assigned to the endpoint */
	private CoreComponent newComponent;
	
	/**
	 * The endpoint goes to the base event. The component is stored as given, and nothing here
	 * rejects null.
	 */
	public CoreComponentChangedEvent(IEndPoint ep, CoreComponent newcomponent) {
		super(ep);
		newComponent = newcomponent;
	}

	/**
	 * @return the new component assigned to the endpoint.
	 */
	public CoreComponent getNewComponent() {
		return newComponent;
	}
}
