/*
 * Supplies the ordered handler list for HTTP channels. On detach it removes that list again, along
 * with the per-class handlers the message dams installed for the last message classes they saw.
 * When the inbound multiplexer is injected, it receives the router's registered group map, so the
 * group ids it reads are looked up among this router's groups.
 */
package almerix.lib.delivery.core.http;

import com.google.inject.Inject;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.core.http.messages.ObscureMessageGroup;
import almerix.lib.delivery.core.tcp.AbstractRouter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP Router processes the incoming and out going messages.
 */
public class HttpRouter extends AbstractRouter {

  private static Logger log = LoggerFactory.getLogger(HttpRouter.class);

  @Inject
  ObscureMessageGroup group;

  private HttpInMultiplexer httpInMultiplexer;

  private HttpOutMultiplexer httpOutMultiplexer;

  private HttpExceptionHandler exceptionHandler;

  @Override
  public List<NamedHandler> getDefaultHandlers() {
    // detach walks this same list, so any handler added here is also removed there.
    List<NamedHandler> returnList = new ArrayList<>();
    returnList.add(httpInMultiplexer);
    returnList.add(decodeMessageDam);
    returnList.add(decodeStatusNotifier);
    returnList.add(httpOutMultiplexer);
    returnList.add(encodeStatusNotifier);
    returnList.add(encodeMessageDam);
    returnList.add(exceptionHandler);
    return returnList;
  }

  @Inject
  public void setHttpInMultiplexer(HttpInMultiplexer httpInMultiplexer) {
    this.httpInMultiplexer = httpInMultiplexer;
    // Hands over the router's byte-to-group map at injection time; HttpInMultiplexer resolves
    // incoming group ids against it.
    httpInMultiplexer.setRegisteredMessageGroups(byteVsMessageGroup);

  }

  @Inject
  public void setHttpOutMultiplexer(HttpOutMultiplexer httpOutMultiplexer) {
    this.httpOutMultiplexer = httpOutMultiplexer;
  }

  @Override
  public void detach(ChannelPipeline pipeline) {
    // lets remove all handlers in the default list
    for (NamedHandler c : getDefaultHandlers()) {
      log.trace("Removing {}", c.getName());
      // ChannelPipeline.remove by name throws NoSuchElementException if no handler with that name
      // is present.
      pipeline.remove(c.getName());
    }

    // now let's remove all the handlers of the message classes last seen
    // by the encodeMessageDam and the decodeMessageDam
    IMessageClass<?> lastEncodedMessageClass = encodeMessageDam.getLastEncodedMessageClass();
    IMessageClass<?> lastDecodedMessageClass = decodeMessageDam.getLastDecodedMessageClass();

    if (lastEncodedMessageClass != null && encodeMessageDam.isLastMessagePassedThroughEncoding()) {
      // A null argument is passed only to obtain handler instances whose classes identify what to
      // remove. Removal by class takes the first handler of that type and throws if none is
      // present.
      List<ChannelHandler> existingWriteHandlers = lastEncodedMessageClass.constructor().outboundHandlers(null);
      for (ChannelHandler o : existingWriteHandlers) {
        pipeline.remove(o.getClass());
      }
    }

    if (lastDecodedMessageClass != null) {
      // Inbound handlers are removed whenever a decoded class was recorded, without the
      // pass-through check used for the encode side.
      List<ChannelHandler> existingReadHandlers = lastDecodedMessageClass.constructor().inboundHandlers(null);
      for (ChannelHandler o : existingReadHandlers) {
        pipeline.remove(o.getClass());
      }
    }
  }

  @Inject
  public void setHttpExceptionHandler(HttpExceptionHandler exceptionHandler) {
    this.exceptionHandler = exceptionHandler;
  }

}
