package almerix.lib.delivery.core.metainfo;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import almerix.lib.delivery.api.MetaInformationCode;

public class MetaInfoModule extends AbstractModule {

	@Override
	protected void configure() {

		// Collects every code into one map keyed by its byte value.
		MapBinder<Byte, MetaInformationCode> mapBinder = MapBinder.newMapBinder(binder(), Byte.class,
				MetaInformationCode.class);
		StreamNameCode c0 = new StreamNameCode();
		MessageIdCode c1 = new MessageIdCode();
		
		bind(StreamNameCode.class).toInstance(c0);
		bind(MessageIdCode.class).toInstance(c1);
		
		// The same instance serves class and map lookups; a repeated code() byte fails injector
		// creation.
		mapBinder.addBinding(c0.code()).toInstance(c0);
		mapBinder.addBinding(c1.code()).toInstance(c1);
	}


}
