/*
 * Stand-in for the maker's streamfinder library (almerix.lib.streamfinder), which is not available here.
 * A feed user's stream permissions, taken from the FeedUser entity.
 */
package almerix.lib.streamfinder;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import almerix.database.FeedUser;

/**
 * Each permission is {@code "<group>:<stream>"}: the group as a decimal number (-128..127 or
 * 0..255) and the stream as a name or a regular expression (".*" for every stream).
 */
public class User {

	private final Set<String> streams;

	/** Copies the streams, so the user stays usable after the EntityManager is closed. */
	User(FeedUser feedUser) {
		this.streams = feedUser.getStreams() == null ? Set.of() : new HashSet<>(feedUser.getStreams());
	}

	/** True when a permission has this group and names the stream or matches it as a regex. */
	public boolean canAccess(Byte group, String stream) {
		if (group == null || stream == null)
			return false;
		for (String entry : streams) {
			int colon = entry.indexOf(':');
			if (colon < 0)
				continue;
			int entryGroup;
			try {
				entryGroup = Integer.parseInt(entry.substring(0, colon).trim());
			} catch (NumberFormatException e) {
				continue;
			}
			if (entryGroup != group.byteValue() && entryGroup != (group.byteValue() & 0xFF))
				continue;
			String pattern = entry.substring(colon + 1);
			if (pattern.equals(stream))
				return true;
			try {
				if (stream.matches(pattern))
					return true;
			} catch (PatternSyntaxException e) {
				// a plain name that is no valid regex
			}
		}
		return false;
	}
}
