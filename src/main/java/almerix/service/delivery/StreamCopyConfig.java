package almerix.service.delivery;

import java.util.HashSet;
import java.util.Set;

import almerix.lib.delivery.api.messages.IMessageGroup;

/**
 * handles the processor level configuration
 * this processor essentially copies packets from upstream to downstream
 *
 */
public class StreamCopyConfig extends ProcessorConfig{
    Set<Class<? extends IMessageGroup>> groups;
    
    public StreamCopyConfig() {
        setGroups(new HashSet<>());
    }

    public Set<Class<? extends IMessageGroup>> getGroups() {
        return groups;
    }

    public void setGroups(Set<Class<? extends IMessageGroup>> groups) {
        this.groups = groups;
    }
    
}
