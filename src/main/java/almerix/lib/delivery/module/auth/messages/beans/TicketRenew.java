/*
 * Bean carrying a new ticket and a client id; AuthGroup maps it with Jackson as message class id
 * 3.
 */
package almerix.lib.delivery.module.auth.messages.beans;

public class TicketRenew {


    private String newTicket ;
    private String clientId;

    public String getNewTicket() {
        return newTicket;
    }

    public void setNewTicket(String newTicket) {
        this.newTicket = newTicket;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
