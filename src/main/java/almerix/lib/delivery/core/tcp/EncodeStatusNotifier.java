/*
 * Final outbound stop of the encoding section. Each write is handed, with its context and promise,
 * to the router's onEncodeFinished instead of being forwarded here. setRouter must run before the
 * first write, or that call throws NullPointerException.
 */
package almerix.lib.delivery.core.tcp;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import almerix.lib.delivery.api.NamedHandler;

public class EncodeStatusNotifier extends ChannelOutboundHandlerAdapter implements NamedHandler
{
    private AbstractRouter router;

    public void setRouter(AbstractRouter router)
    {
        this.router = router;
    }

    /**
     * The write is passed on by router.onEncodeFinished, which completes this promise with the
     * sender's.
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
    {
        router.onEncodeFinished(ctx, msg, promise);
    }

    @Override
    public String getName()
    {
        return "ENCODE_STATUS_NOTIFIER";
    }
}
