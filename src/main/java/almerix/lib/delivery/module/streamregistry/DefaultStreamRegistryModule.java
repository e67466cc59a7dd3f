package almerix.lib.delivery.module.streamregistry;

import com.google.inject.Binder;
import com.google.inject.Module;

import almerix.lib.streamfinder.UserPermissionModule;

/**
 * Default StreamRegistry Module; installs the user permission module and binds the stream registry.
 */
public class DefaultStreamRegistryModule implements Module {

	@Override
	public void configure(Binder binder) {
		// Installing the permission module here brings its bindings in with the registry binding,
		// so one install of this module is enough.
		binder.install(new UserPermissionModule());
		binder.bind(IStreamRegistry.class).to(StreamRegistry.class);
	}

	
}
