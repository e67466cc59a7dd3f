/*
 * Connection life-cycle states with three predicates that group them. Each predicate is a plain
 * comparison, so a null argument raises no error.
 */
package almerix.lib.delivery.module.subscriber;

enum ConnectionState {
    WAITING,
    CONNECTING,
    CONNECTED,
    AUTHENTICATING,
    AUTHENTICATED,
    DISCONNECTED;

    /**
     * True for every state except DISCONNECTED, and for null too.
     */
    public static boolean isActive(ConnectionState connectionState) {
        if (connectionState == DISCONNECTED) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isAuthenticationDone(ConnectionState connectionState) {
        if (connectionState == AUTHENTICATED) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * AUTHENTICATING counts as connected even before authentication finishes.
     */
    public static boolean isConnected(ConnectionState connectionState) {
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.AUTHENTICATING || connectionState == ConnectionState.AUTHENTICATED) {
            return true;
        } else {
            return false;
        }
    }

}
