/*
 * No-op ISubscriber: attach and detach calls for listeners and processors are ignored, as are
 * start and stop, so nothing is ever consumed.
 */
package almerix.service.delivery;

import java.util.HashSet;
import java.util.Set;

import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.module.subscriber.ISubscriber;
import almerix.lib.streamfinder.Source;

/**
 * simply offers an empty implementation
 *
 *
 */
public class EmptySubscriber implements ISubscriber {

	@Override
	public void attachListener(IEndPointListener listener) {
		//nothing here
	}

	@Override
	public void detachListener(IEndPointListener listener) {
		//nothing here
	}

	@Override
	public void startConsuming() {
		//nothing here
	}
	
	@Override
	public void stopConsuming() {
		//nothing here
	}
	@Override
	public void attachMessageGroupProcessor(IMessageGroupProcessor messageGroupProcessor) {
		//nothing here
	}
	@Override
	public void detachMessageGroupProcessor(IMessageGroupProcessor messageGroupProcessor) {
		//nothing here
	}
	@Override
	public Set<Source> getStreams() {
		// Returns a new empty set on every call, so a caller that adds to it changes nothing here.
		return new HashSet<Source>();
	}

}
