/*
 * Base for inbound handlers that turn a group byte read from the wire into its registered message
 * group, through a map supplied by setRegisteredMessageGroups.
 */
package almerix.lib.delivery.core.tcp;

import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;

import almerix.lib.delivery.api.messages.IMessageGroup;

public abstract class BaseInMultiplexer extends ChannelInboundHandlerAdapter {

    private Map<Byte ,IMessageGroup> registeredMessageGroups;

    /**
     * Returns null for an unregistered byte; the map must be set first.
     */
    public IMessageGroup getGroupFromByte(byte value) {
        Byte b = new Byte(value);
        return registeredMessageGroups.get(b);
    }

    public Map<Byte, IMessageGroup> getRegisteredMessageGroups() {
        return registeredMessageGroups;
    }

    public void setRegisteredMessageGroups(Map<Byte, IMessageGroup> registeredMessageGroups) {
        this.registeredMessageGroups = registeredMessageGroups;
    }
}
