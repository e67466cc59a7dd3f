/*
 * Guice module that binds one StreamCopyPe per group from StreamCopyConfig into the shared set of
 * AbstractProcessingEngine bindings.
 */
package almerix.service.delivery;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public class StreamCopyPlugin extends AbstractModule {


    final StreamCopyConfig config;

    public StreamCopyPlugin(StreamCopyConfig config) {
        this.config = config;
    }

    @Override
    protected void configure() {

        Multibinder<AbstractProcessingEngine> engineBinder =
                Multibinder.newSetBinder(binder(), AbstractProcessingEngine.class);

        // Each group gets its own instance, bound as is, and an empty group list adds nothing to
        // the set.
        config.getGroups().stream().map(StreamCopyPe::new).forEach(
            grpPe -> {
                engineBinder.addBinding().toInstance(grpPe);
            }
        );

    }

}
