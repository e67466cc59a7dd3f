package almerix.lib.delivery.core.http;

import io.netty.handler.codec.http.HttpRequestDecoder;

import almerix.lib.delivery.api.NamedHandler;

/**
 * Decodes bytes into an HttpRequest or an HttpContent and LastHttpContent.
 */
public class TransportHttpRequestDecoder extends HttpRequestDecoder implements NamedHandler {
  @Override
  public String getName() {
    // Keeps the default HttpRequestDecoder limits and only adds a handler name.
    return "TRANSPORT_HTTP_REQUEST_DECODER";
  }
}
