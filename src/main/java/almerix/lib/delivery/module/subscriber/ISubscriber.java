/*
 * Public contract of the subscriber, bound to Subscriber as a singleton: start and stop
 * consumption, attach or detach message group processors, list streams, and raise endpoint events.
 */
package almerix.lib.delivery.module.subscriber;

import java.util.Set;

import almerix.lib.delivery.api.IEndPointEventSource;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.streamfinder.Source;

public interface ISubscriber extends IEndPointEventSource{

	public void startConsuming();

	public void stopConsuming();

	void attachMessageGroupProcessor(IMessageGroupProcessor messageGroupProcessor);

	void detachMessageGroupProcessor(IMessageGroupProcessor messageGroupProcessor);

	public Set<Source> getStreams();
}
