/*
 * Authentication event on which the reactor closes the given endpoint.
 */
package almerix.lib.delivery.module.auth.event;

import almerix.lib.delivery.api.IEndPoint;

public class AuthFailed extends AuthEvent
{
    public AuthFailed(IEndPoint ep)
    {
        super(ep);
    }
}
