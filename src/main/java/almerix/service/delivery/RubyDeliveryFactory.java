/*
 * Builds Guice injectors from a DeliveryModule in one of three ways: with the default
 * delivery.json lookup, with a config found by a given file name and variable name, or with a
 * ready config. Every create call builds a new, independent injector.
 */
package almerix.service.delivery;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import almerix.utility.JacksonConfig;
import almerix.utility.JacksonConfigFormat;

@Singleton
public class RubyDeliveryFactory{
	
	public RubyDeliveryFactory(){
	
	}
	
	public Injector create() throws InstantiationException {
		return createInjector(new DeliveryModule());
	}
	
	public Injector create(String filename, String confSysVar) throws InstantiationException {
		// A config that cannot be found raises RuntimeException before any module is built.
		return create(searchForConfig(filename, confSysVar));
	}
	
	public Injector create(DeliveryConfig config) throws InstantiationException {
		if (config == null)
			throw new IllegalArgumentException("Config cannot be null");
		return createInjector(new DeliveryModule(config));
	}
	
	/**
	 * Guice reports binding errors from this call as a CreationException.
	 */
	Injector createInjector(DeliveryModule module) throws InstantiationException{
		if (module == null)
			throw new IllegalArgumentException("Module cannot be null");
		//you are guaranteed to get injectable config
		return Guice.createInjector(module);
	}

	static DeliveryConfig searchForConfig(String confFilename, String confSysVar){
		DeliveryConfig conf = (DeliveryConfig) JacksonConfig.readConfig(confFilename, confSysVar,
				DeliveryConfig.class, JacksonConfigFormat.JSON);
		if (conf == null)
			throw new RuntimeException("Cannot find delivery configuration!! Please check class path");
		return conf;
	}
}
