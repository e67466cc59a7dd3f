/*
 * Plain bean of a message text and an int status. The no-argument constructor and setters let a
 * JSON mapper build it, and the two-argument constructor fills both fields at once.
 */
package almerix.lib.delivery.module.auth.messages.beans;

/**
 * Sent as JSON through AuthGroup.GENERAL_RESPONSE (class id 0). Status 0 is success.
 */
public class GeneralResponse {

    private String message;
    private int status;

    /**
     * Leaves both fields unset: message is null and status 0.
     */
    public GeneralResponse() {
    }

    public GeneralResponse(String message, int status) {
        this.message = message;
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "GeneralResponse [message=" + message + ", status=" + status + "]";
    }
}
