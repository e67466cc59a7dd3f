/*
 * Holds the endpoint and the injected helpers that a transport's pipeline is built from.
 * setEndPoint also passes the endpoint to the idle state listener, so the listener has to be
 * injected before setEndPoint is called.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Inject;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.core.keepalive.IdleStateListener;
import almerix.lib.delivery.core.keepalive.IdleStateNotifier;

public abstract class AbstractTransport implements ITransport {

    private IEndPoint endPoint;
    protected DataFlusher dataFlusher;

    protected IdleStateListener idleStateListener;
    protected IdleStateNotifier idleStateNotifier;
    protected TransportExceptionNotifier transportExceptionNotifier;

    @Override
    public void setEndPoint(IEndPoint endPoint) {
        this.endPoint = endPoint;
        // Throws a NullPointerException if the idle state listener has not been injected yet.
        idleStateListener.setEndPoint(getEndPoint());
    }

    @Override
    public IEndPoint getEndPoint() {
        return this.endPoint;
    }

    @Inject
    public void setDataFlusher(DataFlusher dataFlusher) {
        this.dataFlusher = dataFlusher;
    }


    public TransportExceptionNotifier getTransportExceptionNotifier() {
        return transportExceptionNotifier;
    }

    @Inject
    public void setTransportExceptionNotifier(TransportExceptionNotifier transportExceptionNotifier) {
        this.transportExceptionNotifier = transportExceptionNotifier;
    }

    @Inject
    public void setIdleStateListener(IdleStateListener idleStateListener) {
        this.idleStateListener = idleStateListener;
    }

    @Inject
    public void setIdleStateNotifier(IdleStateNotifier idleStateNotifier) {
        this.idleStateNotifier = idleStateNotifier;
    }
}
