package almerix.lib.delivery.module.auth.messages.beans;

/**
 * Sent as JSON through AuthGroup.TCP_AUTH_CONTENT (class id 2), or built from an HTTP request.
 * sessionData carries the Cookie header of the client's session.
 */
public class AuthContent {

    private String clientId;
    private String ticket;
    private String sessionData;
    private String feedScope;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getSessionData() {
        return sessionData;
    }

    public void setSessionData(String sessionData) {
        this.sessionData = sessionData;
    }

    public String getFeedScope() {
        return feedScope;
    }

    public void setFeedScope(String feedScope) {
        this.feedScope = feedScope;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [clientId=" + clientId + ", ticket=" + ticket + ", feedScope=" + feedScope + "]";
    }
}
