/*
 * Binds the stream-name and message-id codes both as single instances and as values in a Guice map
 * keyed by each code's byte, so either can be injected directly or looked up by its byte.
 */
package almerix.lib.delivery.core.metainfo;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import almerix.lib.delivery.api.MetaInformationCode;

public class MetaInfoModule extends AbstractModule {

	@Override
	protected void configure() {

		MapBinder<Byte, MetaInformationCode> mapBinder = MapBinder.newMapBinder(binder(), Byte.class,
				MetaInformationCode.class);
		// Instances are built by hand so that the direct binding and the map value are the same
		// object.
		StreamNameCode streamNameCode = new StreamNameCode();
		MessageIdCode messageIdCode = new MessageIdCode();
		
		bind(StreamNameCode.class).toInstance(streamNameCode);
		bind(MessageIdCode.class).toInstance(messageIdCode);
		
		// Keys come from code() itself; two codes returning the same byte would make the map
		// binding fail when the injector is created.
		mapBinder.addBinding(streamNameCode.code()).toInstance(streamNameCode);
		mapBinder.addBinding(messageIdCode.code()).toInstance(messageIdCode);
	}


}
