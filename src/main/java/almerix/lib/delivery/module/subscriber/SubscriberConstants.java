package almerix.lib.delivery.module.subscriber;

import java.util.UUID;

public class SubscriberConstants {
	/**
	 * Each call yields a new random UUID string, so keep the result to reuse an id.
	 */
	public static String getUniqueClientId(){
		return UUID.randomUUID().toString();
	}
}
