/*
 * Contract for a registry that both receives and emits endpoint events. It answers consumer
 * lookups in either direction for a message group, resolves an endpoint's user name and blocks a
 * stream asynchronously through a returned future.
 */
package almerix.lib.delivery.module.streamregistry;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointEventSource;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;

public interface IStreamRegistry extends IEndPointEventSource, IEndPointListener{

    Set<IEndPoint> getConsumingEndPoints(byte messageGroup, String stream);


    Set<String> getConsumingStreams(byte messageGroup, IEndPoint endPoint);

    IMessageGroupProcessor getProcessor();

    String getUserName(IEndPoint endPoint);

    CompletableFuture<Void> blockStream(long timeout, byte group, String streamName);
}
