/*
 * Defines the keep-alive message group, with group id 4 and three message classes. MSG (id 0) is
 * for one-way idle pings that the pre-parsing hook discards. KEEPALIVE_REQUEST (1) and
 * KEEPALIVE_RESPONSE (2) carry the exchange run by KeepAliveGroupProcessor.
 */
package almerix.lib.delivery.core.keepalive;

import java.util.Arrays;
import java.util.List;

import javax.inject.Singleton;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.messages.EmptyMessageClass;

/**
 * A message group for handling keep-alive messages
 */
@Singleton
public class KeepAliveMessageGroup implements IMessageGroup
{

    public final EmptyMessageClass MSG;
    public final EmptyMessageClass KEEPALIVE_REQUEST;
    public final EmptyMessageClass KEEPALIVE_RESPONSE;

    private final IMessageClass<?>[] mClasses;

    private final static byte ID = 0x04;

    public KeepAliveMessageGroup()
    {
        this.MSG = new EmptyMessageClass(this, (byte) 0);
        this.KEEPALIVE_REQUEST = new EmptyMessageClass(this, (byte) 1);
        this.KEEPALIVE_RESPONSE = new EmptyMessageClass(this, (byte) 2);
        // The array order matches the class ids, which lets classById map an id straight to an
        // index.
        this.mClasses = new IMessageClass[] { this.MSG, this.KEEPALIVE_REQUEST, this.KEEPALIVE_RESPONSE };
    }

    @Override
    public List<IMessageClass<?>> allClasses()
    {
        return Arrays.asList(this.mClasses);
    }

    @Override
    public IMessageClass<?> classById(byte id)
    {
        // Java bytes are signed, so an id such as 0x80 arrives negative and yields null, as do ids
        // of 3 or more.
        if (id < 0 || id >= this.mClasses.length)
        {
            return null;
        }

        return this.mClasses[id];
    }

    @Override
    public byte id() {
        return ID;
    }
}
