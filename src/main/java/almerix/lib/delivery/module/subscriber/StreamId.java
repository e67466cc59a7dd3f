/*
 * Key of a group id and stream name with value equality, printed as its identifier.
 */
package almerix.lib.delivery.module.subscriber;

import java.util.Objects;

/**
 * A stream of a message group; equal when group and stream are equal.
 */
public class StreamId {
	public Byte group;
	public String stream;

	public StreamId(Byte group, String stream) {
		this.group = group;
		this.stream = stream;
	}

	/**
	 * Example: group 6 and stream "prices" give "6:prices"; a null group gives "null:prices".
	 */
	public String getIdentifier() {
		return group + ":" + stream;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof StreamId))
			return false;
		StreamId other = (StreamId) o;
		return Objects.equals(group, other.group) && Objects.equals(stream, other.stream);
	}

	@Override
	public int hashCode() {
		return Objects.hash(group, stream);
	}

	@Override
	public String toString() {
		return getIdentifier();
	}
}
