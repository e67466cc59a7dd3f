/*
 * Auth content for a websocket upgrade request, adding whether the upgrade can proceed and the
 * computed Sec-WebSocket-Accept value; the HTTP request converter fills both.
 */
package almerix.lib.delivery.module.auth.messages.beans;

public class WSAuthContent extends AuthContent
{
    private boolean wsUpgrade;
    private String websocketAccept;

    public boolean isWsUpgrade()
    {
        return wsUpgrade;
    }

    public void setWsUpgrade(boolean wsUpgrade)
    {
        this.wsUpgrade = wsUpgrade;
    }

    public String getWebsocketAccept()
    {
        return websocketAccept;
    }

    public void setWebsocketAccept(String websocketAccept)
    {
        this.websocketAccept = websocketAccept;
    }
}
