/*
 * Authentication event on which the reactor closes the given endpoint.
 */
package almerix.lib.delivery.module.auth.event;

import almerix.lib.delivery.api.IEndPoint;

public class SessionInvalid extends AuthEvent
{

    public SessionInvalid(IEndPoint ep)
    {
        super(ep);
    }
}
