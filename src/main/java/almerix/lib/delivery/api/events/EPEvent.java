package almerix.lib.delivery.api.events;

import almerix.lib.delivery.api.IEndPoint;

/**
 * Base class for all EndPoint events.
 */
public abstract class EPEvent {

	/** The EndPoint that fired the event */
	private IEndPoint endpoint;
	
	public EPEvent(IEndPoint ep) {
		endpoint = ep;
	}

	/**
	 * @return the endpoint
	 */
	public IEndPoint getEndpoint() {
		return endpoint;
	}

	/**
	 * @param endpoint the endpoint to set
	 */
	public void setEndpoint(IEndPoint endpoint) {
		// This replaces the source after construction, so later readers of this event see the new
		// endpoint.
		this.endpoint = endpoint;
	}
}
