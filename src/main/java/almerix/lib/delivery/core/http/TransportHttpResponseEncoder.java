/*
 * Netty's HTTP response encoder, made a named handler that reports the Constants name under which
 * the pipeline holds it.
 */
package almerix.lib.delivery.core.http;

import io.netty.handler.codec.http.HttpResponseEncoder;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.Constants;

/**
 * Encodes an HttpResponse and its HttpContent into bytes.
 */
public class TransportHttpResponseEncoder extends HttpResponseEncoder implements NamedHandler {
  @Override
  public String getName() {
    return Constants.TRANSPORT_HTTP_RESPONSE_ENCODER;
  }
}
