package almerix.lib.delivery.core;

import com.google.common.eventbus.Subscribe;

import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;

/**
 * A wrapper around the {@link IEndPointListener} pojo,
 * which actually place place a subscribe annotation over
 * {@link IEndPointListener}'s wrapped method,which is actually desired
 * to conform with google event bus.
 */
class EPEventListenerWrapper {

    private IEndPointListener epEventListener;

    /**
     * One wrapper is built per registration; the dispatcher keeps it so the same instance can be
     * unregistered later.
     */
    public EPEventListenerWrapper(IEndPointListener epEventListener) {
        this.epEventListener = epEventListener;
    }

    @Subscribe
    public void onEvent(EPEvent e) {
        epEventListener.onEvent(e);
    }
}
