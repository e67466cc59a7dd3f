package almerix.lib.delivery.core.http;

import io.netty.handler.codec.http.HttpObjectAggregator;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.Constants;

/**
 * Aggregates all <code>HttpMessage</code>s and the associated <code>HttpContent</code>s into a single
 * <code>FullHttpRequest</code> or <code>FullHttpResponse</code> (depending on if it used to handle requests or
 * responses) with no following <code>HttpContent</code>s.
 */
public class TransportHttpObjectAggregator extends HttpObjectAggregator implements NamedHandler {
  public TransportHttpObjectAggregator() {
    // Maximum aggregated body size in bytes, 3145724, which is 4 bytes below 3 MiB. Longer bodies
    // go through HttpObjectAggregator's too-long handling.
    super(Constants.HTTP_MESSAGE_MAX_LENGTH);
  }

  @Override
  public String getName() {
    return "TRANSPORT_HTTP_OBJECT_AGGREGATOR";
  }
}
