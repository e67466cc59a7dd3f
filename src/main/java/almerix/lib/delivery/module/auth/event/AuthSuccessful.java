/*
 * Authentication event for a successful login, carrying the parsed auth content, the scope and the
 * username. On receiving it, the reactor registers the stream registry's processor on the endpoint
 * and then redispatches the event.
 */
package almerix.lib.delivery.module.auth.event;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.module.auth.messages.beans.AuthContent;

public class AuthSuccessful extends AuthEvent
{
    private AuthContent content;
    private String username;
    /**
     * Package-private and final, unlike the other two fields; only the username can change after
     * construction, through setUsername.
     */
    final String scope;

    public AuthSuccessful(IEndPoint ep, AuthContent content, String scope, String username)
    {
        super(ep);
        this.content = content;
        this.username = username;
        this.scope = scope;
    }

    public AuthContent getContent()
    {
        return content;
    }

    public String getScope()
    {
        return scope;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }
}
