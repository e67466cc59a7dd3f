/*
 * Outbound counterpart of LengthDecoder: Netty's LengthFieldPrepender puts a
 * Constants.LENGTH_FIELD_LENGTH-byte field holding the body length, excluding the field itself, in
 * front of each outbound message.
 */
package almerix.lib.delivery.core.tcp;

import io.netty.handler.codec.LengthFieldPrepender;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.Constants;

public class LengthEncoder extends LengthFieldPrepender implements NamedHandler
{
    public LengthEncoder()
    {
        super(Constants.LENGTH_FIELD_LENGTH);
    }

    @Override
    public String getName()
    {
        return "LENGTH_ENCODER";
    }
}
