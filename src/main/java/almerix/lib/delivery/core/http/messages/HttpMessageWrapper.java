package almerix.lib.delivery.core.http.messages;

import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.MessageWrapper;

/**
 * This is the message wrapper for use when delivering http messages.
 */

public class HttpMessageWrapper extends MessageWrapper
{
    private Map<String, String> headers;
    private int status;

    public HttpMessageWrapper(Object msg, IMessageClass<?> msgCls)
    {
        super(msg, msgCls);

        this.headers = new HashMap<String, String>();
        // -1 marks "no status set"; hasStatus() tests for exactly this value, so calling
        // status(-1) later makes the status count as unset again.
        this.status = -1;
    }

    /**
     * Add an http header payload
     * @param name
     * @param value
     * @return For method chaining
     */
    public HttpMessageWrapper withHeader(String name, String value)
    {
        // A repeated name replaces the earlier value. HashMap keys are case-sensitive, so
        // "content-type" and "Content-Type" end up as two separate entries.
        headers.put(name, value);
        return this;
    }

    /**
     * Clears and replaces any existing headers with the set provided
     * @param hs
     * @return For method chaining
     */
    public HttpMessageWrapper withHeader(Map<String, String> hs)
    {
        // Headers added earlier through withHeader or contentType are dropped before the new set
        // is copied in.
        headers.clear();
        headers.putAll(hs);
        return this;
    }

    /**
     * Helper method to set the content type
     * @param type
     * @return For method chaining
     */
    public HttpMessageWrapper contentType(String type)
    {
        withHeader("Content-Type", type);
        return this;
    }

    /**
     * Add a status if desired, otherwise the status stays -1 (unset)
     * @param status
     * @return For method chaining
     */
    public HttpMessageWrapper status(int status)
    {
        this.status = status;
        return this;
    }

    public boolean hasStatus()
    {
        return this.status != -1;
    }

    public Map<String, String> headers()
    {
        // Returns the live map, so changes made by the caller alter this wrapper's headers.
        return this.headers;
    }

    public int status()
    {
        return this.status;
    }
}
