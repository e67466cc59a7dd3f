/*
 * Singleton provider whose every get() call returns the one IStreamRegistry injected at
 * construction.
 */
package almerix.service.delivery;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import almerix.lib.delivery.module.streamregistry.IStreamRegistry;

@Singleton
public class MonoRegistryProvider implements Provider<IStreamRegistry> {
	IStreamRegistry registry;
	@Inject
	public MonoRegistryProvider(IStreamRegistry registry){
		this.registry = registry;
	}

	@Override
	public IStreamRegistry get() {
		return registry;
	}

}
