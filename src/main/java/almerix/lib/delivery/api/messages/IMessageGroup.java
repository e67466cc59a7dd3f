package almerix.lib.delivery.api.messages;

import java.util.List;

public interface IMessageGroup {

	public List<IMessageClass<?>> allClasses();
	public IMessageClass<?> classById(byte id);
	/**
	 * Returns the identifier. This identifier needs to be unique among 
	 * other {@link IMessageGroup} within an application.
	 * 
	 * @return the id for this group
	 */
	public byte id();

	/**
	 * Returns if this groups identifier matches the identifier of
	 * the provided group
	 *
	 * @param messageGroup	The to be compared message group
	 * @return	True, if other object has the same id, false otherwise
	 */
	default boolean isSameGroup(IMessageGroup messageGroup) {
		// Only ids are compared, so two different group types with the same id count as the same.
		// A null argument throws NullPointerException.
		return id() == messageGroup.id();
	}

}
