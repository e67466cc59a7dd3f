/*
 * Turns Netty idle-state events into keep-alive sends. When an IdleStateEvent reaches this duplex
 * handler, it wraps an empty string in the keep-alive group's MSG class and sends it through the
 * endpoint given by setEndPoint, which must be set before any idle event arrives. On the receiving
 * side, KeepAliveGroupPreParsingHook drops MSG messages before parsing. Other user events pass
 * along the pipeline unchanged.
 */
package almerix.lib.delivery.core.keepalive;

import com.google.inject.Inject;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.messages.MessageWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdleStateListener extends ChannelDuplexHandler implements NamedHandler
{

    private static Logger log = LoggerFactory.getLogger(IdleStateListener.class);

    private IEndPoint endPoint;
    private KeepAliveMessageGroup kaGroup;

    @Inject
    public IdleStateListener(KeepAliveMessageGroup grp)
    {
        this.kaGroup = grp;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
    throws Exception
    {
        // delegate
        if (evt instanceof IdleStateEvent)
        {
            IdleStateEvent e = (IdleStateEvent) evt;
            // The idle event is consumed here and never fired on to later handlers.
            sendKeepAlive(e);
        }
        else
        {
            ctx.fireUserEventTriggered(evt);
        }
    }

    public void sendKeepAlive(IdleStateEvent evt)
    {
        MessageWrapper mw = new MessageWrapper("", kaGroup.MSG);
        try
        {
            // send keep-alive message. The receiver will just discard this
            endPoint.send(mw);
            log.trace("EndPoint is in {}. Send keep-alive message to {}", evt.state(), endPoint.getIdentifier());
        }
        catch (Exception e)
        {
            // A send failure is only logged, so it never propagates out of the event handler.
            log.error("Exception while sending keep-alive to {}", endPoint.getIdentifier(), e);
        }
    }

    @Override
    public String getName()
    {
        return KeepAliveConstants.IDLESTATE_LISTENER;
    }

    public IEndPoint getEndPoint()
    {
        return endPoint;
    }

    public void setEndPoint(IEndPoint endPoint)
    {
        this.endPoint = endPoint;
    }
}
