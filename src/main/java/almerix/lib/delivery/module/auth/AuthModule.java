/*
 * Guice bindings for the auth module: the given config, one Crypto, an access manager factory and
 * a session model factory from Dagger components, a generated factory for AuthContentWaiter, the
 * utility module, and AuthService serving IAuthService.
 */
package almerix.lib.delivery.module.auth;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import javax.inject.Singleton;

import almerix.lib.access.AccessManagerFactory;
import almerix.lib.access.dagger.DaggerAccessManagerComponent;
import almerix.lib.session.SessionModelFactory;
import almerix.lib.session.dagger.DaggerSessionComponent;
import almerix.lib.session.dagger.SessionComponent;
import almerix.utility.UtilityModule;
import almerix.utility.crypto.Crypto;

public class AuthModule extends AbstractModule {

	private AuthServiceConfig config;

	public AuthModule(AuthServiceConfig config){
		this.config = config;
	}

	@Provides
	@Singleton
	public Crypto provideCrypto() {
		return new Crypto();
	}

	@Override
	protected void configure() {
		bind(AuthServiceConfig.class).toInstance(config);
		
		//install session
		SessionComponent sessionComponent = DaggerSessionComponent.create();
		// The access manager component and the bound session model factory are both built from
		// this one session component.
		AccessManagerFactory accessManagerFactory = DaggerAccessManagerComponent.builder().sessionComp(sessionComponent).build().factory();
		bind(AccessManagerFactory.class).toInstance(accessManagerFactory);
		bind(SessionModelFactory.class).toInstance(sessionComponent.factory());
		
		// Guice generates the Factory: the endpoint comes from create, while the config and
		// executor are injected.
		install(new FactoryModuleBuilder()
				.build(AuthContentWaiter.Factory.class));

		install(new UtilityModule());

		bind(AuthService.class);
		bind(IAuthService.class).to(AuthService.class);
	}

}
