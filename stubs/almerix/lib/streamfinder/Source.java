/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * A discovered source of a stream: group, stream name, level, the serving service's id and the URI to connect to.
 */
package almerix.lib.streamfinder;

import java.net.URI;
import java.util.Objects;

/** Immutable, with value equality over all five fields. */
public class Source {

	private final byte group;
	private final String streamName;
	private final int level;
	private final String serviceId;
	private final URI connection;

	public Source(byte group, String streamName, int level, String serviceId, URI connection) {
		this.group = group;
		this.streamName = streamName;
		this.level = level;
		this.serviceId = serviceId;
		this.connection = connection;
	}

	public byte getGroup() {
		return group;
	}

	public String getStreamName() {
		return streamName;
	}

	/** How many relays the stream has passed on its way from the feed (lower is closer). */
	public int getLevel() {
		return level;
	}

	public String getServiceId() {
		return serviceId;
	}

	public URI getConnection() {
		return connection;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Source))
			return false;
		Source other = (Source) o;
		return group == other.group && level == other.level && Objects.equals(streamName, other.streamName)
				&& Objects.equals(serviceId, other.serviceId) && Objects.equals(connection, other.connection);
	}

	@Override
	public int hashCode() {
		return Objects.hash(group, streamName, level, serviceId, connection);
	}
}
