/*
 * Registration request event that adds a scope and a User. The scope is fixed at construction,
 * while the User stays null until setUser is called.
 */
package almerix.lib.delivery.module.streamregistry.event;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.streamfinder.User;

public class StreamRegistrationEvent extends StreamRegistryEvent {
    private User user;
    /**
     * Final but package-visible, so classes in this package can read it directly as well as
     * through getScope.
     */
    final String scope;

    public StreamRegistrationEvent(IEndPoint ep, byte messageGroup, String scope) {
        super(ep, messageGroup);
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
