/*
 * Per-service connection record holding the client, current state, retry count and time of the
 * last connect or disconnect. changeState keeps the count and time up to date as side effects of
 * each state change.
 */
package almerix.lib.delivery.module.subscriber;

import almerix.lib.delivery.api.IClient;

public class ConnectionInfo {
    private IClient client;
    private String serviceId;
    /**
     * Null until the first changeState call; lastConnectionTimeMs likewise stays 0 until then.
     */
    private ConnectionState state;
    private long lastConnectionTimeMs;
    private int retryCount = 0;
    private boolean lifeCycleComplete = false;

    public ConnectionInfo(String serviceId, IClient client) {
        this.serviceId = serviceId;
        this.client = client;
    }

    /**
     * CONNECTING adds one attempt and CONNECTED resets the count, so it tracks attempts since the
     * last success. For example, CONNECTING, DISCONNECTED, CONNECTING gives 2, and then CONNECTED
     * gives 0. CONNECTED and DISCONNECTED both stamp the current time; the other states only
     * replace the state.
     */
    public void changeState(ConnectionState newState) {
        if (newState == ConnectionState.CONNECTING) {
            retryCount += 1;
        }
        if (newState == ConnectionState.DISCONNECTED) {
            this.lastConnectionTimeMs = System.currentTimeMillis();
        }
        if (newState == ConnectionState.CONNECTED) {
            this.lastConnectionTimeMs = System.currentTimeMillis();
            retryCount = 0;
        }
        this.state = newState;
    }

    public void setLifeCycleComplete(boolean lifeCycleComplete) {
        this.lifeCycleComplete = lifeCycleComplete;
    }


    public String getServiceId() {
        return serviceId;
    }

    public ConnectionState getState() {
        return state;
    }

    public long getLastConnectionTimeMs() {
        return lastConnectionTimeMs;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isLifeCycleComplete() {
        return lifeCycleComplete;
    }

    public IClient getClient() {
        return client;
    }
}
