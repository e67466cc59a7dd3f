/*
 * Supplies the byte-level handlers for an HTTP channel. Incoming bytes are decoded into request
 * parts and aggregated into one full request, and responses are encoded back to bytes. The three
 * HTTP codec handlers arrive by setter injection, while the flusher and exception notifier are
 * fields inherited from AbstractTransport.
 */
package almerix.lib.delivery.core.http;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.tcp.AbstractTransport;

/**
 * Handles the flow of data from the incoming channels.
 */
public class HttpTransport extends AbstractTransport {

  private TransportHttpObjectAggregator transportHttpObjectAggregator;

  private TransportHttpRequestDecoder transportHttpRequestDecoder;

  private TransportHttpResponseEncoder transportHttpResponseEncoder;

  @Override
  public List<NamedHandler> getDefaultHandlers() {
    List<NamedHandler> returnList = new ArrayList<>();
    returnList.add(dataFlusher);
    returnList.add(transportHttpResponseEncoder);
    returnList.add(transportHttpRequestDecoder);
    returnList.add(transportHttpObjectAggregator);
    returnList.add(transportExceptionNotifier);
    return returnList;
  }

  /**
   * Fields stay null until Guice calls the setters, so getDefaultHandlers is meaningful only after
   * injection.
   */
  public HttpTransport() {
  }

  @Inject
  public void setTransportHttpObjectAggregator(TransportHttpObjectAggregator transportHttpObjectAggregator) {
    this.transportHttpObjectAggregator = transportHttpObjectAggregator;
  }

  @Inject
  public void setTransportHttpRequestDecoder(TransportHttpRequestDecoder transportHttpRequestDecoder) {
    this.transportHttpRequestDecoder = transportHttpRequestDecoder;
  }

  @Inject
  public void setTransportHttpResponseEncoder(TransportHttpResponseEncoder transportHttpResponseEncoder) {
    this.transportHttpResponseEncoder = transportHttpResponseEncoder;
  }

}
