/*
 * Transport kinds whose ssl flag decides whether MultiPortBoundServer binds its TCP or its SSL
 * port.
 */
package almerix.lib.delivery.module.publisher;

public enum  TransportMode {
    TCP(false), HTTP(false), WS(false), SSL(true), HTTPS(true), WSS(true);

    private boolean ssl;

    public boolean isSsl() {
        return ssl;
    }

    TransportMode(boolean ssl) {
        this.ssl = ssl;
    }

}
