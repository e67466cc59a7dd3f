/*
 * Turns a DeliveryConfig into Guice bindings for a delivery node. The config is loaded or checked
 * at construction, and its processor plugin modules are built by reflection at the same time, so a
 * bad config fails before any injector exists. configure() then derives per-scope auth and
 * persistence maps from the scopes and binds the shared config objects. It then installs the
 * library modules and the plugins, and finally requests an eager Amalgamate.
 */
package almerix.service.delivery;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import almerix.database.DatabaseManager;
import almerix.lib.delivery.core.CommonDependencies;
import almerix.lib.delivery.module.auth.AuthEntryConfig;
import almerix.lib.delivery.module.auth.AuthModule;
import almerix.lib.delivery.module.auth.AuthServiceConfig;
import almerix.lib.delivery.module.streamregistry.DefaultStreamRegistryModule;
import almerix.lib.delivery.module.streamregistry.StreamRegistryEntryConfig;
import almerix.lib.streamfinder.StreamfinderModule;
import almerix.utility.JacksonConfig;
import almerix.utility.JacksonConfigFormat;

public class DeliveryModule extends AbstractModule {
	static final String CONFIG_FILENAME = "delivery.json";
	static final String CONFIG_VAR_NAME = "deliveryConfFile";
	
	DeliveryConfig config;
	List<Module> modules;
	
	/**
	 * Looks up delivery.json through the deliveryConfFile variable name; a missing config raises
	 * RuntimeException here rather than at injector creation.
	 */
	public DeliveryModule() throws InstantiationException {
		this(searchForConfig(CONFIG_FILENAME, CONFIG_VAR_NAME));
	}
	
	public DeliveryModule(DeliveryConfig config) throws InstantiationException {
		if (config == null)
			throw new IllegalArgumentException("Delivery config cannot be null");
		this.config = config;
		modules = parseModules(config);
	}
	
	/**
	 * JacksonConfig.readConfig receives both the file name and the variable name; only a null
	 * result is treated as not found.
	 */
	static DeliveryConfig searchForConfig(String confFilename, String confSysVar){
		DeliveryConfig conf = (DeliveryConfig) JacksonConfig.readConfig(confFilename, confSysVar,
				DeliveryConfig.class, JacksonConfigFormat.JSON);
		if (conf == null)
			throw new RuntimeException("Cannot find delivery configuration!! Please check class path");
		return conf;
	}

	@Override
	protected void configure() {
		install(new CommonDependencies());
		bind(String.class).annotatedWith(Names.named("ServiceId")).toInstance(config.getServiceId());
		//transfer security information
		Map<String, AuthEntryConfig> authenticatorConfigs = config.getScopes().getScopes().entrySet().stream().
				collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().getAuthConfig()));
		// Pushes the scope-name-to-auth-entry map into the shared AuthServiceConfig before that
		// object is bound and handed to AuthModule, so both see it; toMap throws
		// NullPointerException if any scope's auth config is null.
		config.getAuthServiceConfig().setAuthenticatorConfigs(authenticatorConfigs);
		bind(ScopeConfig.class).toInstance(config.getScopes());
		Map<String, StreamRegistryEntryConfig> regConfigs = config.getScopes().getScopes().entrySet().stream().
				collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().getRegistryConfig()));
		// Maps each scope name to its registry persistence unit, e.g. scope "a" with unit "p1"
		// makes ScopePersist.get("a") return "p1".
		Map<String, String> scopeToPersist = regConfigs.entrySet().stream().collect(Collectors.toMap(
				Map.Entry::getKey, entry -> entry.getValue().getPersistenceUnit()));
		bind(ScopePersist.class).toInstance(new ScopePersist(scopeToPersist));
		bind(AuthServiceConfig.class).toInstance(config.getAuthServiceConfig());
		
		// Binds the object returned by DatabaseManager.instance(), so Guice does not construct its
		// own.
		bind(DatabaseManager.class).toInstance(DatabaseManager.instance());
		//transfer each component required
		install(new DefaultStreamRegistryModule());
		install(new StreamfinderModule());
		install(new PublisherPrivateModule(config.getPublisherConfig()));
		install(new SubscriberPrivateModule(config.getSubscriberConfig()));
		install(new AuthModule(config.getAuthServiceConfig()));

		//apply relays and watchers; the engine set is bound, empty, when there are none
		Multibinder.newSetBinder(binder(), AbstractProcessingEngine.class);
		// Plugin modules are installed after the engine set binder exists, so they can add
		// AbstractProcessingEngine entries to that set.
		modules.stream().forEach(this::install);
		//apply finalization work
		bind(Amalgamate.class).asEagerSingleton();
	}
	
	/**
	 * Returns an empty list when no processors are configured; otherwise one module per map entry,
	 * in the map's iteration order.
	 */
	List<Module> parseModules(DeliveryConfig config) throws InstantiationException{
		List<Module> pluginModules = new ArrayList<>();
		if (config.getProcessors() != null)
			for (Map.Entry<Class<? extends Module>, ProcessorConfig> entry: 
					config.getProcessors().entrySet())
				pluginModules.add(createModule(entry.getKey(), entry.getValue()));
		return pluginModules;
	}
	
	/**
	 * Needs a public constructor whose single parameter type is exactly the config's runtime
	 * class, e.g. a StreamCopyConfig value needs a constructor taking StreamCopyConfig, not
	 * ProcessorConfig. Any reflective failure, including an exception thrown inside the
	 * constructor, becomes InstantiationException carrying only the cause's toString.
	 */
	Module createModule(Class <? extends Module> moduleType, ProcessorConfig config) 
			throws InstantiationException{
		try {
			return moduleType.getConstructor(config.getClass()).newInstance(config);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | 
				InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new InstantiationException("Failed to construct "+moduleType+". Cause: "+e.toString());
		}
	}

}
