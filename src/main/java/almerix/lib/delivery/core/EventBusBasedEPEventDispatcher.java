package almerix.lib.delivery.core;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.events.IEPEventDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An EventDispatcher implementation for {@link IEPEventDispatcher}.
 * The dispatch method is back by the google {@link EventBus}.
 * The class maintains a separate map each of registered listener {@link IEndPointListener}
 * and its Google EventBus {@link Subscribe} annotated wrapper to use
 * {@link EventBus#post(Object)} method for dispatching the {@link EPEvent}
 */
public class EventBusBasedEPEventDispatcher implements IEPEventDispatcher {
    private static Logger log = LoggerFactory.getLogger(EventBusBasedEPEventDispatcher.class);

    /**
     * Keyed by the caller's listener, so deregistration can find the wrapper that was registered
     * on the bus.
     */
    private Map<IEndPointListener, EPEventListenerWrapper> listenerMap = new HashMap<>();
    /**
     * EventMonitor handles subscriber exceptions, so one failing listener does not stop delivery
     * to the others.
     */
    protected EventBus eventBus = new EventBus(EventMonitor.INSTANCE);

    public EventBusBasedEPEventDispatcher() {
        // Also subscribes EventMonitor, so events with no listener arrive as a DeadEvent instead
        // of vanishing.
        eventBus.register(EventMonitor.INSTANCE);
    }

    @Override
    public void registerListener(IEndPointListener listener) {
        EPEventListenerWrapper wrapper = new EPEventListenerWrapper(listener);
        eventBus.register(wrapper);
        listenerMap.put(listener, wrapper);
    }

    @Override
    public void deregisterListener(IEndPointListener listener) {
        if (!listenerMap.containsKey(listener)) {
            log.warn("Listener {} is not registered.", listener);
        } else {
            try {
                // Guava throws IllegalArgumentException for an object it does not know; the map
                // entry is removed either way.
                eventBus.unregister(listenerMap.get(listener));
            } catch (IllegalArgumentException e) {
                log.error("Error while unregistering a listener ", e);
            }
            listenerMap.remove(listener);
        }
    }

    @Override
    public void dispatchEvent(EPEvent e) {
        // On the synchronous bus, listeners run on the calling thread.
        eventBus.post(e);
    }

    @Override
    public List<IEndPointListener> getAllRegisteredListeners() {
        // Returns a copy; changing it does not affect registrations.
        List<IEndPointListener> returnList = new ArrayList<>();
        returnList.addAll(listenerMap.keySet());
        return returnList;
    }
}
