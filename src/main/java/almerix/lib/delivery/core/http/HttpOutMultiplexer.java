/*
 * Turns each outbound message wrapper into an HTTP response before it is written. An HttpResponse
 * passes through as is, while a ByteBuf body becomes a 200 plain-text keep-alive response. The
 * response then gets the group and class ids under the same header names HttpInMultiplexer reads,
 * plus any meta information as prefixed headers. When the wrapper came from an HttpMessageWrapper,
 * that wrapper's headers and status are copied last.
 */
package almerix.lib.delivery.core.http;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Map;
import java.util.Map.Entry;

import almerix.lib.delivery.api.MetaInformationCode;
import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.exceptions.MessageCorruptedException;
import almerix.lib.delivery.core.NettyMessageWrapper;
import almerix.lib.delivery.core.http.messages.HttpMessageWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the flow of responses to outgoing channels. 
 * An HttpResponse is sent as it is, a ByteBuf is wrapped into a plain text response.
 */
public class HttpOutMultiplexer extends ChannelOutboundHandlerAdapter implements NamedHandler {

  private static Logger log = LoggerFactory.getLogger(HttpOutMultiplexer.class);

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    // Every outbound message must be a NettyMessageWrapper; anything else fails this cast with a
    // ClassCastException.
    NettyMessageWrapper wrapper = (NettyMessageWrapper) msg;
    Object rawMsg = wrapper.msg();

    HttpResponse responseTobeSent = null;
    if (rawMsg instanceof HttpResponse) {
      responseTobeSent = (HttpResponse) rawMsg;
    }
    else if (rawMsg instanceof ByteBuf) {
      ByteBuf content = (ByteBuf) rawMsg;
      responseTobeSent = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
      responseTobeSent.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain");
      // The length is the body's readable bytes at this moment, so a 12-byte body gives a
      // Content-Length of 12.
      responseTobeSent.headers().set(HttpHeaders.Names.CONTENT_LENGTH, content.readableBytes());
      responseTobeSent.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
    }
    else {
      // Any other payload is only logged, and nothing is passed on to the next handler.
      log.error("Error Encoding input data Expecting ByteBuf or HttpResponse");
    }

    if (responseTobeSent != null) {
      int groupId = wrapper.getMessageGroup().id();
      int classId = wrapper.getMessageClass().id();

      // add keeps any MessageGroup or MessageClass header already on a passed-through HttpResponse
      // next to the new value.
      responseTobeSent.headers().add(HttpInMultiplexer.MESSAGE_GROUP, String.valueOf(groupId));
      responseTobeSent.headers().add(HttpInMultiplexer.MESSAGE_CLASS, String.valueOf(classId));

      Map<MetaInformationCode, String> metaInformation = wrapper.getMetaInformation();
      if (metaInformation != null) {
        setupMetaInformationsForResponse(responseTobeSent, metaInformation);
      }
      // This runs after the id and meta headers are added, and it uses set, so an original header
      // with the same name replaces those values.
      if (wrapper.original() instanceof HttpMessageWrapper) {
        setDataToResponse((HttpMessageWrapper) wrapper.original(), responseTobeSent);
      }
      ctx.write(responseTobeSent, promise);
    }
  }

  /**
   * Adds the meta information as headers of the response.
   */
  private void setupMetaInformationsForResponse(HttpResponse responseTobeSent,
      Map<MetaInformationCode, String> metaInformation) throws MessageCorruptedException {

    for (Entry<MetaInformationCode, String> entry : metaInformation.entrySet()) {
      // A code of 2 gives the header name X-META-2.
      String key = Const.META_INFO_HEADER_PREFIX + entry.getKey().code();

      responseTobeSent.headers().add(key, entry.getValue());
    }
  }

  /**
   * Copies the additional header information and the status to the response.
   */
  private void setDataToResponse(HttpMessageWrapper original, HttpResponse responseTobeSent) {
    original.headers().entrySet().stream().forEach(x -> {
      responseTobeSent.headers().set(x.getKey(), x.getValue());
    });
    if (original.hasStatus()) {
      // The numeric status becomes a Netty status, so 404 turns into 404 Not Found and replaces
      // the default 200.
      responseTobeSent.setStatus(HttpResponseStatus.valueOf(original.status()));
    }
  }

  @Override
  public String getName() {
    return "HTTP_OUTMULTIPLEXER";
  }
}
