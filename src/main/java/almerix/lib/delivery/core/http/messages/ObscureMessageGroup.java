/*
 * Gathers the HTTP request, HTTP response and string message classes into one Guice singleton
 * group with id 0, giving them class ids 0, 1 and 2. The same three objects are reachable by
 * field, by id through classById, and by their Java class through getInstanceOf.
 */
package almerix.lib.delivery.core.http.messages;

import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.messages.StringMessageClass;

@Singleton
public class ObscureMessageGroup implements IMessageGroup
{
    public HttpRequestMessageClass HTTP_REQUEST = new HttpRequestMessageClass(this, (byte)0);
    public HttpResponseMessageClass HTTP_RESPONSE = new HttpResponseMessageClass(this, (byte)1);
    public StringMessageClass STRING = new StringMessageClass(this, (byte)2);

    private IMessageClass<?>[] all;

    {
        // Field initializers run before this block in textual order, so all three classes already
        // exist here; each array position equals that class's id.
        all = new IMessageClass<?>[] { HTTP_REQUEST, HTTP_RESPONSE, STRING };
    }

    @Override
    public List<IMessageClass<?>> allClasses() {
        return Arrays.asList(all);
    }

    @Override
    public IMessageClass<?> classById(byte id) {
        // The array is indexed directly, so an id outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException rather than returning null.
        return all[id];
    }

    @Override
    public byte id() {
        return 0;
    }

    public IMessageClass<?> getInstanceOf(Class<? extends IMessageClass<?>> messageClass)
    {
        if (messageClass == HttpRequestMessageClass.class)
        {
            return HTTP_REQUEST;
        }
        else if (messageClass == HttpResponseMessageClass.class)
        {
            return HTTP_RESPONSE;
        }
        else if (messageClass == StringMessageClass.class)
        {
            return STRING;
        }

        // Any other class, including a subclass of the three, yields null because the checks
        // compare Class objects by identity.
        return null;
    }
}
