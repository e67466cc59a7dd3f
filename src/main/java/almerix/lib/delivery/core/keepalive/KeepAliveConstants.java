/*
 * Holds the handler names that IdleStateNotifier and IdleStateListener return from getName, plus
 * Netty channel attribute keys for a keep-alive on/off flag and its interval.
 */
package almerix.lib.delivery.core.keepalive;

import io.netty.util.AttributeKey;

public class KeepAliveConstants
{

    public static final String IDLESTATE_NOTIFIER = "IDLESTATE_NOTIFIER";
    public static final String IDLESTATE_LISTENER = "IDLESTATE_LISTENER";

    /**
     * Keep alive switch
     */
    public static final AttributeKey<Boolean> ATTR_KEEP_ALIVE = AttributeKey.valueOf("keep-alive");
    /**
     * Keep alive interval
     */
    public static final AttributeKey<Integer> ATTR_KEEP_ALIVE_INTERVAL = AttributeKey.valueOf("keep-alive-interval");
}
