/*
 * Holds the connection, group, stream name, level and service id taken from a streamfinder Source,
 * plus a mutable state and abort flag that decide whether the stream still needs registering.
 */
package almerix.lib.delivery.module.subscriber;

import java.net.URI;

import almerix.lib.streamfinder.Source;

public class StreamSource {
	public URI uri;
	public Byte group;
	public String stream;
	public StreamId streamId;
	public int level;
	public StreamState streamState;
	public String serviceId;
	public boolean abortProtocol = false;

	public StreamSource(Source source) {
		uri = source.getConnection();
		group = source.getGroup();
		stream = source.getStreamName();
		level = source.getLevel();
		serviceId = source.getServiceId();
		streamId = new StreamId(group,stream);
	}

	/**
	 * True only when the state is WAITING or DISCONTINUED and abortProtocol is false; a null state
	 * gives false.
	 */
	public boolean isWaitingToBeRegistered() {
		if (streamState == StreamState.WAITING
				|| streamState == StreamState.DISCONTINUED) {
			if (!abortProtocol)
				return true;
			else
				return false;
		} else
			return false;
	}
}
