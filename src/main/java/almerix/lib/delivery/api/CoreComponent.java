package almerix.lib.delivery.api;

import io.netty.channel.ChannelPipeline;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface CoreComponent {

	static final Logger log = LoggerFactory.getLogger(CoreComponent.class);

	/** Used by Default implementation of detach to remove all the default
	 * handlers from the pipepline. Will not be used if the
	 * Overridden methods in the component does the work for their handlers
	 */
	public List<NamedHandler> getDefaultHandlers();
	
	public IEndPoint getEndPoint();

	public void setEndPoint(IEndPoint ep);

	/**
	 * Installs this TransportMechanism/MessageProcessor into the pipeline
	 * 
	 * @param pipeline
	 *            The channel pipeline.
	 */
	void attach(ChannelPipeline pipeline);

	/**
	 * default implementation which gets and removes the handlers defined in the getDefaultHandlers method
	 * from the pipeline
	 * @param pipeline
	 */
	default void detach(ChannelPipeline pipeline) {
		// pipeline.remove(String) throws NoSuchElementException when no handler has that name, so
		// detaching a component whose handlers are not all in the pipeline stops partway through
		// the list.
		for (NamedHandler h : getDefaultHandlers()) {
			log.trace("Removing {}", h.getName());
			pipeline.remove(h.getName());
		}
	}
}
