package almerix.lib.delivery.api.messages;

/**
 * Defines a particular type of message. Typically there would be an enumeration
 * containing a list of different kinds of {@link IMessageClass} implementations.
 * Each {@link IMessageClass} will be strongly linked to a {@link IMessageGroup}.
 */
public interface IMessageClass<T> {

	/**
	 * Returns the identifier. This will determine which class, needs to be
	 * instantiated upon de-serialisation.
	 *
	 * @return the id for this class, which is unique for the message group this class belongs to.
	 */
	public byte id();

	/**
	 * Returns the group, which to query for other messages, encoders/decoders, instantiators, etc.
	 *
	 * @return the {@link IMessageGroup} this class belongs to.
	 */
	public IMessageGroup group();

	/**
	 * @return returns the class of the messages, which are instances of this particular class.
	 */
	public Class<T> instanceClass();

	/**
	 * Returns the by group created component, which knows how to instantiate and
	 * encode/decode messages for this class.
	 *
	 * @return the constructor class, which knows how to instantiate and encode/decode
	 * 		messages of this class.
	 */
	public IPipelineConstructor constructor();

	/**
	 * Returns if this classes metadata (implementation class + instance class)
	 * matches the provided message class, which compatibility is requested.
	 *
	 * @param messageClass	The to be compared message class
	 * @return	Returns true, if provided class is of the same implementation
	 * 			and has the same instance class
	 */
	default boolean isSameFormat(IMessageClass<?> messageClass) {
		// This requires the exact same runtime class, so different implementations never match,
		// even with equal ids. Instance classes are compared by identity, and ids and groups are
		// not compared.
		return getClass() == messageClass.getClass()
				&& messageClass.instanceClass() == instanceClass();
	}

}
