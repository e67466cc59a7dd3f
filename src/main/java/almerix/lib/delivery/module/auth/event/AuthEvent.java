/*
 * Base event for authentication outcomes; each instance carries the endpoint it concerns.
 */
package almerix.lib.delivery.module.auth.event;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.events.EPEvent;

public class AuthEvent extends EPEvent
{
    public AuthEvent(IEndPoint ep)
    {
        super(ep);
    }
}
