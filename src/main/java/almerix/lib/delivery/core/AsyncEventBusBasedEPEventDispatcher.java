package almerix.lib.delivery.core;

import com.google.common.eventbus.AsyncEventBus;
import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;

/**
 * An Async EventDispatcher implementation for {@link IEPEventDispatcher}.
 * The dispatch method is back by the google {@link AsyncEventBus}.
 */
public class AsyncEventBusBasedEPEventDispatcher extends EventBusBasedEPEventDispatcher {

    @Inject
    public AsyncEventBusBasedEPEventDispatcher(ExecutorService service) {
        // Replaces the synchronous bus built by the superclass. Events are then delivered on the
        // injected executor's threads, and EventMonitor must be registered again on the new bus.
        eventBus = new AsyncEventBus(service, EventMonitor.INSTANCE);
        eventBus.register(EventMonitor.INSTANCE);
    }
}
