/*
 * Marks the end of inbound decoding. Each message that reaches this handler is handed to the
 * router's onDecodeFinished instead of being passed further. Exceptions are normalized to
 * PipelineException before the router decides whether they travel on. setRouter must be called
 * before the first event.
 */
package almerix.lib.delivery.core.tcp;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.exceptions.MessageDecodingException;
import almerix.lib.delivery.api.exceptions.PipelineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecodeStatusNotifier extends ChannelInboundHandlerAdapter implements NamedHandler
{
    private static Logger log = LoggerFactory.getLogger(DecodeStatusNotifier.class);
    private AbstractRouter router;

    public void setRouter(AbstractRouter router)
    {
        this.router = router;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
    {
        // The decoded object stops here: no fireChannelRead follows, so later inbound handlers
        // never see it.
        router.onDecodeFinished(msg);
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    {
        PipelineException exception=null;
        // Any other throwable is wrapped as a RouterMessageDecodingException, so onException
        // always receives a PipelineException.
        if (! (cause instanceof PipelineException))
        {
            exception = new MessageDecodingException.RouterMessageDecodingException(cause);
        }
        else
        {
            exception = (PipelineException) cause;
        }
        // The exception moves to the next handler only when the router returns true; otherwise it
        // ends here.
        if (router.onException(exception))
        {
            ctx.fireExceptionCaught(exception);
        }
    }
  

    @Override
    public String getName()
    {
        return "DECODE_STATUS_NOTIFIER";
    }

}
