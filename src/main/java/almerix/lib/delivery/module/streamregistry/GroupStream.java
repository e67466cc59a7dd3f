/*
 * Immutable key that pairs a message group id with a stream name and has value equality, so it can
 * index hash maps and sets.
 */
package almerix.lib.delivery.module.streamregistry;

import java.util.Objects;

/**
 * A stream name within a message group; equal when both are equal.
 */
public class GroupStream {
	private final Byte group;
	private final String stream;

	public GroupStream(Byte group, String stream) {
		this.group = group;
		this.stream = stream;
	}

	public Byte getGroup() {
		return group;
	}

	public String getStream() {
		return stream;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof GroupStream))
			return false;
		GroupStream other = (GroupStream) o;
		// Objects.equals lets a null group or null stream match another null, so two keys with
		// both parts null are equal.
		return Objects.equals(group, other.group) && Objects.equals(stream, other.stream);
	}

	@Override
	public int hashCode() {
		return Objects.hash(group, stream);
	}

	@Override
	public String toString() {
		return "GroupStream [group=" + group + ", stream=" + stream + "]";
	}
}
