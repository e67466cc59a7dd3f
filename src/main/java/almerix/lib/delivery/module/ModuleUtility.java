/*
 * Static helpers for byte ids as decimal strings, null-or-empty checks on collections and maps,
 * building sets, and naming thread factories.
 */
package almerix.lib.delivery.module;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleUtility {

	private static Logger log = LoggerFactory.getLogger(ModuleUtility.class);

	/**
	 * The byte widens to int keeping its sign, so (byte)0x80 gives "-128", not "128".
	 */
	public  static String getString(byte byteInfo){
		int id = byteInfo;
		return String.valueOf(id);
	}

	/**
	 * Parses a decimal string into a Byte.
	 * @param integerInString
	 * @return the Byte, or null if the string cannot be parsed
	 */
	public static Byte getByte(String integerInString){
		Byte byteFormat = null;
		try{
			// Only -128 to 127 parse; "128", "abc" or null throw, get logged, and leave null.
			byteFormat= new Byte(integerInString);
		}catch(Exception ex){
			log.error("",ex);
		}
		return byteFormat;
	}

	public static <E> boolean isNullOrEmpty(Collection<E> collection) {
		if(collection==null)
			return true;
		if(collection.isEmpty())
			return true;
		return false;
	}

	public static <K, V> boolean isNullOrEmpty(Map<K, V> map) {
		if(map==null)
			return true;
		if(map.isEmpty())
			return true;
		return false;
	}

	public @SafeVarargs
	static <T> Set<T> asSet(T... values) {
		// Duplicate values collapse into one element, and their order is not kept.
		Set<T> returnSet = new HashSet<T>();
		for (T value:values){
			returnSet.add(value);
		}
		return returnSet;
	}

	public static ThreadFactory getNamedThreadFactory(final String nameFormat) {
		// The format receives a running number starting at 0, so "worker-%d" names threads
		// worker-0, worker-1 and so on.
		return new ThreadFactoryBuilder().setNameFormat(nameFormat).build();
	}
}
