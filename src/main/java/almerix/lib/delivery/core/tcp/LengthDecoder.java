/*
 * Splits inbound bytes into frames with Netty's LengthFieldBasedFrameDecoder. A
 * Constants.LENGTH_FIELD_LENGTH-byte field at offset 0 gives the body size, with no adjustment.
 * That field is stripped, so each frame passed on starts at its body, and frames over
 * Constants.MAX_FRAME_LENGTH raise TooLongFrameException.
 */
package almerix.lib.delivery.core.tcp;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.core.Constants;

public class LengthDecoder extends LengthFieldBasedFrameDecoder implements NamedHandler
{
    public LengthDecoder()
    {
        super(Constants.MAX_FRAME_LENGTH, 0, Constants.LENGTH_FIELD_LENGTH, 0, Constants.LENGTH_FIELD_LENGTH);
    }

    @Override
    public String getName()
    {
        return "LENGTH_DECODER";
    }   
}
