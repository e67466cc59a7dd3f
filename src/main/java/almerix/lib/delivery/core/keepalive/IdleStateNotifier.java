package almerix.lib.delivery.core.keepalive;

import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import almerix.lib.delivery.api.NamedHandler;

/**
 * Handler to notify the channel's idle state
 *
 */
public class IdleStateNotifier extends IdleStateHandler implements NamedHandler
{

    public IdleStateNotifier()
    {
        // In Netty's IdleStateHandler a time of 0 disables that check, so this instance never
        // fires idle events.
        super(0, 0, 0);
    }

    /**
     * Construct a keep alive handler. If a keep-alive event is indicated, the
     * user event triggered API of ChannelHandler can be used to read the
     * idle state event, with one of the
     * {@link io.netty.handler.timeout.IdleState} as the event
     *
     * @param readerIdleTime
     * @param writerIdleTime
     * @param allIdleTime
     * @param unit
     */
    public IdleStateNotifier(int readerIdleTime, int writerIdleTime, int allIdleTime, TimeUnit unit)
    {
        super(readerIdleTime, writerIdleTime, allIdleTime, unit);
    }

    @Override
    public String getName()
    {
        return KeepAliveConstants.IDLESTATE_NOTIFIER;
    }
}
