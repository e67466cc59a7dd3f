package almerix.lib.delivery.api;

/**
 * wraps any meta information/key that's applicable for meta information
 * processing such as {@link IPreParsingHook}
 * <br/>
 * Any extension made on this class is required to define a code (which will be used internally as it provides
 * unique code uniqueness)
 */
public abstract class MetaInformationCode {
	//the unique code for that preparsing hook
	abstract public byte code();

	/**
	 * Equality uses only the code. Instances of two different subclasses with the same code are
	 * equal, and one replaces the other as a map key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MetaInformationCode)) {
			return false;
		}
		return ((MetaInformationCode) obj).code() == this.code();
	}

	@Override
	public int hashCode() {
		// The byte is widened to an int in the range -128..127. It matches equals because both use
		// code() alone.
		return this.code();
	}
}
