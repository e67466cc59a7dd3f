package almerix.lib.delivery.core;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Singleton class with package level access to monitor
 * any dead event,that is event posted to Google's
 * {@link EventBus} which had not any 
 * registered subscriber.
 */
class EventMonitor implements SubscriberExceptionHandler {

    private static Logger log = LoggerFactory.getLogger(EventMonitor.class);

    /**
     * One shared instance serves as exception handler and DeadEvent subscriber for every bus in
     * this package.
     */
    public static final EventMonitor INSTANCE = new EventMonitor();

    private EventMonitor() {

    }

    @Subscribe
    public void processDeadEvent(DeadEvent e) {
        log.trace("DeadEvent.No Registered subscriber for event {} originated from {}", e.getEvent(), e.getSource());
    }

    @Override
    public void handleException(Throwable exception, SubscriberExceptionContext ctx) {
        // Four placeholders and five arguments: SLF4J treats the trailing throwable as the
        // exception and logs its stack trace.
        log.error("Exception while dispatching event.Event:{},Bus:{},Subscriber:{},Method:{}",
                ctx.getEvent(),ctx.getEventBus(),ctx.getSubscriber(),ctx.getSubscriberMethod().toGenericString(),exception);
    }
}
