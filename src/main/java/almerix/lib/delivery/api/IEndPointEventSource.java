/*
 * Lets listeners subscribe to or unsubscribe from endpoint events.
 */
package almerix.lib.delivery.api;

public interface IEndPointEventSource {
	void attachListener(IEndPointListener listener);

	void detachListener(IEndPointListener listener);
}
