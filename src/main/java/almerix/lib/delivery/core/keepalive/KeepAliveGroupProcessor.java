/*
 * Runs the keep-alive request/response exchange for KeepAliveMessageGroup as a singleton group
 * processor. On the receiving side, process answers each KEEPALIVE_REQUEST with a
 * KEEPALIVE_RESPONSE carrying the same payload. On the sending side, sendKeepAlive issues requests
 * to a set of endpoints and returns futures the caller can wait on. The registration callbacks are
 * empty, so the processor keeps no per-endpoint state.
 */
package almerix.lib.delivery.core.keepalive;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class KeepAliveGroupProcessor implements IMessageGroupProcessor
{
    private KeepAliveMessageGroup keepAliveGroup;
    /**
     * A plain placeholder payload shared by every outgoing keep-alive request.
     */
    private Object keepAliveDummy;
    private Logger log = LoggerFactory.getLogger(KeepAliveGroupProcessor.class);

    @Inject
    public KeepAliveGroupProcessor(KeepAliveMessageGroup keepAliveGroup)
    {
        this.keepAliveGroup = keepAliveGroup;
        this.keepAliveDummy = new Object();
    }

    @Override
    public void onRegistered(IEndPoint endpoint)
    {

    }

    @Override
    public void onDeregistered(IEndPoint endpoint)
    {

    }

    @Override
    public IMessageGroup messageGroup()
    {
        return this.keepAliveGroup;
    }

    @Override
    public void process(MessageWrapper mw)
    throws Exception
    {
        if (mw.getMessageClass() == keepAliveGroup.KEEPALIVE_REQUEST)
        {
            log.debug("Received keepalive request from {} and sending response.", mw.getEndpoint().getIdentifier());
            MessageWrapper responseMw = new MessageWrapper( mw.msg(), keepAliveGroup.KEEPALIVE_RESPONSE);
            mw.getEndpoint().reply(mw, responseMw);
        }
        else
        {
            // Any other class from this group, for example a KEEPALIVE_RESPONSE, is only logged by
            // its class id and gets no reply.
            log.error("Received non keepalive request from {}: {}", mw.getEndpoint().getIdentifier(),
                      mw.getMessageClass().id());
        }
    }

    /*
    Sends a keep-alive request to each endpoint and maps each reply future to its endpoint.
    */
    public Map<CompletableFuture<Void>, IEndPoint> sendKeepAlive(Set<IEndPoint> uniqueEndPoints, long timeOut)
    {
        // A single wrapper is built once and reused for every endpoint in the loop.
        MessageWrapper mw = new MessageWrapper(keepAliveDummy, keepAliveGroup.KEEPALIVE_REQUEST);
        Map<CompletableFuture<Void>, IEndPoint> futures = new HashMap<>();

        for (IEndPoint endPoint: uniqueEndPoints) {
            try {
                log.info("Sending keepalive to {}", endPoint.getIdentifier());
                // thenAccept returns a future that completes once the reply has been logged, and
                // that completes exceptionally if the request future does.
                CompletableFuture<Void> currFuture = endPoint.request(mw, timeOut)
                    .thenAccept( reply -> {
                        log.info("Received keepalive reply from: {}", reply.getEndpoint().getIdentifier());
                    } );
                // Futures are keys compared by identity, so each endpoint gets its own entry. An
                // endpoint whose request call throws is left out of the map, and an empty set
                // yields an empty map.
                futures.put(currFuture, endPoint);
            } catch(Exception exp) {
                log.error("Exception sending keepalive to {}: {}", endPoint.getIdentifier(), exp);
            }
        }
        return futures;
    }
}
