/*
 * Each state carries two flags. Only DISCONTINUED is inactive, and only REGISTERED, CONSUMING and
 * DEREGISTERING count as registered.
 */
package almerix.lib.delivery.module.subscriber;

enum StreamState {
	WAITING(true, false), REGISTERING(true, false), REGISTERED(true, true), CONSUMING(true, true), DEREGISTERING(true, true), DEREGISTERED(
			true, false), DISCONTINUED(false, false);

	private boolean isActive;
	private boolean isRegistered;

	StreamState(boolean isActive, boolean isRegistered) {
		this.isActive = isActive;
		this.isRegistered = isRegistered;
	}

	public boolean isActive() {
		return isActive;
	}

	public boolean isRegistered() {
		return isRegistered;
	}
};
