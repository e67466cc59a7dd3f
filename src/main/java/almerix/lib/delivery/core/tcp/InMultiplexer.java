/*
 * Turns each inbound ByteBuf frame into a NettyMessageWrapper. It reads an optional
 * meta-information section, then a group byte and a class byte, resolves them through
 * getGroupFromByte and the group's classById, attaches the meta values under the injected
 * MetaInformationCode objects, and fires the wrapper on. The same buffer is wrapped with its
 * reader index past these header bytes, so downstream handlers start at the payload. A short
 * frame, an unknown group, class or meta code, or a non-ByteBuf message throws instead of
 * forwarding; the corruption and meta exceptions carry the raw message as payload.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Inject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.api.MetaInformationCode;
import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.exceptions.MessageCorruptedException;
import almerix.lib.delivery.api.exceptions.MetaInformationException;
import almerix.lib.delivery.api.exceptions.PipelineException;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.NettyMessageWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Rule for this class is Not to modify any of the read bytes until they are fully read
 * @TODO need more control over the meta information can restrict the length 
 * we read can enforce limits on length etc.
 */
public class InMultiplexer extends BaseInMultiplexer implements NamedHandler
{
    private static final Logger log = LoggerFactory.getLogger(InMultiplexer.class);
    /**
     * Injected map from the code byte taken from a meta block's first byte to its
     * MetaInformationCode.
     */
    private Map<Byte, MetaInformationCode> metaCodeMap;
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
    {
        NettyMessageWrapper nettyMessageWrapper = null;
        if (msg instanceof ByteBuf)
        {
            ByteBuf buf = (ByteBuf) msg;
            // Three bytes is the smallest possible frame: a meta header byte with its top bit
            // clear, the group byte and the class byte.
            if(buf.readableBytes() < 3)
            {
                MessageCorruptedException ex = 
                new MessageCorruptedException("Message is corrupted, received less than 3 bytes");
                ex.setPayLoad(msg);
                throw ex;
            }
            // This must run first because it consumes the meta header; it returns null when the
            // frame has no meta section.
            Map<Byte, String> metaInformation = decodeMetaInformation(buf);
            byte messageGroupValue = buf.readByte();
            IMessageGroup messageGroup = getGroupFromByte(messageGroupValue);
            if (messageGroup == null)
            {
                log.error("No MessageGroup found for {}", messageGroupValue);
                MessageCorruptedException ex = 
                new MessageCorruptedException("Message Group value not supported.");
                ex.setPayLoad(msg);
                throw ex;
            }
            byte messageClassValue = buf.readByte();
            IMessageClass<?> messageClass = messageGroup.classById(messageClassValue);
            if(messageClass == null)
            {
                log.error("No MessageClass found for {} in Group {}", messageClassValue, messageGroup.getClass());
                MessageCorruptedException ex = new MessageCorruptedException("Message Class value not supported.");
                ex.setPayLoad(msg);
                throw ex;
            }
            nettyMessageWrapper = new NettyMessageWrapper(buf, messageClass);
            if (metaInformation != null)
            {
                for (Map.Entry<Byte, String> entry : metaInformation.entrySet())
                {
                    // Every meta code must be known; a single unknown code rejects the whole
                    // frame.
                    MetaInformationCode code = metaCodeMap.get(entry.getKey());
                    if (code == null)
                    {
                        log.error("No MetaInformationCode found for {} in router", entry.getKey());
                        MetaInformationException ex = 
                        new MetaInformationException("Meta Information Code not supported.");
                        ex.setPayLoad(msg);
                        throw ex;
                    }
                    nettyMessageWrapper.addMetaInformation(code, entry.getValue());
                }
            }

            if (nettyMessageWrapper != null)
            {
                ctx.fireChannelRead(nettyMessageWrapper);
            }
        }
        else
        {
            log.error("Received message is {}", msg.getClass());
            throw new PipelineException("Received Message is not byte buf");
        }
    }

    // Each meta block: one byte holding the code (upper bits) and the size of the length field (lower 2 bits),
    // followed by the big-endian length field and then the UTF-8 content.
    private Map<Byte, String> decodeMetaInformation(ByteBuf rawBuf)
    {
        // Consumes one byte when there is no meta section, and otherwise two header bytes plus all
        // the blocks.
        Map<Byte, String> metaInfo = new HashMap<>();
        byte metaHeader = rawBuf.readByte();
        // With the top bit clear the single byte just read is still consumed, so the group byte
        // comes next.
        if ((metaHeader & 0x80) == 0)
        {
            return null;
        }

        // The low seven bits of the first byte and the whole second byte give the section's
        // length, as OutMultiplexer writes it; 0x80 0x85 gives 133. Zero means no blocks.
        int metaLength = (metaHeader & 0x7f) << 8 | (rawBuf.readByte() & 0xff);
        if (metaLength <= 0)
        {
            return null;
        }
        int i = 0;
        // i counts the bytes consumed inside the section, and the loop stops once i reaches or
        // passes metaLength.
        while (i < metaLength)
        {
            byte firstByteInBlock = rawBuf.readByte();
            i++;
            // The shift is on a signed byte, so first byte 0x0D gives code 3 with a one-byte
            // length field, while 0xF1 gives code -4.
            byte codeByte = (byte) (firstByteInBlock >> 2);
            int nBytesOfFLF = firstByteInBlock & 3;
            byte[] fieldLength = new byte[nBytesOfFLF];
            rawBuf.readBytes(fieldLength);
            i += nBytesOfFLF;
            int contentLen = 0;
            for (int index = 0; index < nBytesOfFLF; index++)
            {
                // Big-endian accumulation: field bytes {0x01, 0x02} give 258; with zero length
                // bytes contentLen stays 0 and the value is an empty string.
                int leftShift = 8 * (nBytesOfFLF - 1 - index);
                contentLen |= (fieldLength[index] & 0xff) << leftShift;
            }
            // Checked before allocating, so a declared length larger than the remaining frame
            // fails here rather than inside readBytes.
            if (contentLen > rawBuf.readableBytes())
            {
                throw new IndexOutOfBoundsException("Meta information length " + contentLen
                    + " exceeds readable bytes " + rawBuf.readableBytes());
            }
            byte[] content = new byte[contentLen];
            rawBuf.readBytes(content);
            i += contentLen;
            // If a code repeats, the later block's value replaces the earlier one in the map.
            metaInfo.put(codeByte, new String(content, Charset.forName("UTF-8")));
        }
        return metaInfo;
    }

    @Override
    public String getName()
    {
        return "INMULTIPLEXER";
    }

    @Inject
    private void setMetaInfoCodeMap(Map<Byte, MetaInformationCode> codeMap)
    {
        this.metaCodeMap = codeMap;
    }
}
