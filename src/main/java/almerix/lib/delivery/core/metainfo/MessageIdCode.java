package almerix.lib.delivery.core.metainfo;

import com.google.inject.Singleton;

import almerix.lib.delivery.api.MetaInformationCode;

/* 
 * Code for the message id metadata
 * 
 */
@Singleton
public class MessageIdCode extends MetaInformationCode {
	
	/**
	 * Must not repeat any other code in the map; MapBinder rejects duplicate keys.
	 */
	@Override
	public byte code() {
		return 0x01;
	}
}
