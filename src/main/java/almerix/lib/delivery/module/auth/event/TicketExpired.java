/*
 * Authentication event on which the reactor closes the endpoint, optionally recording which ticket
 * expired.
 */
package almerix.lib.delivery.module.auth.event;

import almerix.lib.delivery.api.IEndPoint;

public class TicketExpired extends AuthEvent {

    private String expiredTicket;

    /**
     * Leaves the expired ticket null.
     */
    public TicketExpired(IEndPoint ep) {
        super(ep);
    }


    public TicketExpired(IEndPoint ep,String expiredTicket){
        super(ep);
        this.setExpiredTicket(expiredTicket);
    }


    public String getExpiredTicket() {
        return expiredTicket;
    }

    public void setExpiredTicket(String expiredTicket) {
        this.expiredTicket = expiredTicket;
    }
}
