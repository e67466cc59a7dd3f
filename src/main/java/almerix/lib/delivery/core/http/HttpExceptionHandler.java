/*
 * Reports a pipeline failure to the remote end point as a plain-text body tagged with the HTTP
 * response message class, then closes the end point once that send completes. One shared instance
 * serves all channels, with no per-channel state beyond the injected message group.
 */
package almerix.lib.delivery.core.http;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;

import almerix.lib.delivery.api.exceptions.DeliveryExceptionHandler;
import almerix.lib.delivery.api.exceptions.PipelineException;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.EndPoint;
import almerix.lib.delivery.core.messages.GenericMessageGroup;

/**
 * Sends the error information to the remote end point and closes it afterwards.
 */
@Singleton
@ChannelHandler.Sharable
public class HttpExceptionHandler extends DeliveryExceptionHandler {

  @Inject
  private GenericMessageGroup group;

  @Override
  public void onException(PipelineException ex) {
    EndPoint ep = (EndPoint) ex.getEndPoint();
    // If the channel is inactive or not writable, nothing is sent and the end point is not closed
    // here.
    if (ep.getChannel().isActive() && ep.getChannel().isWritable()) {
      ByteBuf buf = ep.getChannel().alloc().buffer();
      String errorText = "Error:" + ex.printableString();
      // String.getBytes() without a charset uses the platform default encoding.
      buf.writeBytes(errorText.getBytes());
      MessageWrapper mw = new MessageWrapper(buf, group.HTTP_RESPONSE);
      // Closing inside the send callback lets the error text be written before the connection goes
      // away.
      ep.send(mw, cf -> ep.close());
    }
  }
}
