/*
 * Frames each outgoing message for the TCP wire. The handler accepts only a MessageWrapper that
 * carries a ByteBuf payload and a class with a group. It writes a meta section, then the group id
 * byte, then the class id byte, then the payload, and passes that new buffer down the pipeline.
 * The meta section is either a single zero byte or the output of encodeMetaInfo. Any other input
 * is rejected with a MessageCorruptedException that holds the original message.
 */
package almerix.lib.delivery.core.tcp;

import com.google.inject.Singleton;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import almerix.lib.delivery.api.MetaInformationCode;
import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.exceptions.MessageCorruptedException;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.Constants;
import almerix.lib.delivery.core.DeliveryCoreUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ChannelHandler.Sharable
public class OutMultiplexer extends ChannelOutboundHandlerAdapter implements NamedHandler {

	private static final Logger log = LoggerFactory
			.getLogger(OutMultiplexer.class);

	@Override
	public void write(final ChannelHandlerContext ctx, final Object msg,
			final ChannelPromise promise) throws Exception {
		if (msg instanceof MessageWrapper) {
			final MessageWrapper messageWrapper = ((MessageWrapper) msg);
			if (messageWrapper.msg() instanceof ByteBuf) {
				ByteBuf rawMessage = (ByteBuf) messageWrapper.msg();
				// The extra 3 bytes cover the group id, the class id and the single zero marker
				// written when there is no meta block; when meta information exists its encoded
				// length is added on top.
				int bufLength = rawMessage.readableBytes() + 3;
				byte[] metaInformation = null;
				// An empty meta map still comes back from encodeMetaInfo as the single byte 0,
				// which on the wire is the same as having no meta information.
				if (messageWrapper.hasMetaInformation()) {
					metaInformation = encodeMetaInfo(messageWrapper
							.getMetaInformation());
					if (metaInformation.length > Constants.MAX_META_LENGTH) {
						MessageCorruptedException ex = new MessageCorruptedException(
								"Meta Informations exceed Max Meta Length.");
						ex.setPayLoad(msg);
						throw ex;
					}
					bufLength += metaInformation.length;
				}
				if (metaInformation != null
						&& metaInformation.length > Constants.MAX_META_LENGTH) {
					MessageCorruptedException ex = new MessageCorruptedException(
							"Meta information cannot be greater than 255 bytes");
					ex.setPayLoad(msg);
					throw ex;
				}
				final ByteBuf meta_info_encoded_message;
				meta_info_encoded_message = Unpooled.buffer(bufLength);
				// A single zero byte marks the absence of meta information, while a real meta
				// block starts with a header whose top bit is set.
				if (metaInformation == null) {
					meta_info_encoded_message.writeByte(0);
				} else {
					meta_info_encoded_message.writeBytes(metaInformation);
				}
				IMessageClass<?> messageClass = messageWrapper.getMessageClass();
				if(messageClass ==null){
					log.error("Message class is not set ");
					MessageCorruptedException ex = new MessageCorruptedException(
							"MessageWrapper does not have class information");
					ex.setPayLoad(msg);
					throw ex;
				}
				IMessageGroup messageGroup = messageClass.group();
				if(messageGroup == null){
					log.error("Message group is not set for class {}" , msg.getClass());
					MessageCorruptedException ex = new MessageCorruptedException(
							"MessageWrapper does not have group information");
					ex.setPayLoad(msg);
					throw ex;
				}
				// Group id and class id each go out as one byte, placed directly after the meta
				// section and before the payload bytes.
				meta_info_encoded_message.writeByte(messageGroup.id());
				meta_info_encoded_message.writeByte(messageClass.id());
				meta_info_encoded_message.writeBytes(rawMessage);
				ctx.write(meta_info_encoded_message, promise);
				// The payload has already been copied into the new buffer, so the source buffer is
				// released here while the new buffer goes on to the next outbound handler.
				DeliveryCoreUtility.release(rawMessage);
			} else {
				// Each rejection throws MessageCorruptedException with the original message
				// attached as payload, so whoever handles the exception can see what failed.
				if (messageWrapper.msg() == null) {
					log.error("RawMessage is null");
					MessageCorruptedException ex = new MessageCorruptedException(
							"Raw messageis not null");
					ex.setPayLoad(msg);
					throw ex;
				} else {
					log.error("Encoded message is {}" , messageWrapper.msg().getClass());
					MessageCorruptedException ex = new MessageCorruptedException(
							"Raw message is not byte buf");
					ex.setPayLoad(msg);
					throw ex;
				}
			}
		} else {
			log.error("Received message is {}" , msg.getClass());
			MessageCorruptedException ex = new MessageCorruptedException(
					"Message is not MessageWrapper");
			ex.setPayLoad(msg);
			throw ex;
		}
	}

	@Override
	public String getName() {
		return "OUTMULTIPLEXER";
	}

	/**
	 * the method to convert the metaheaders into byte array format based on the
	 * protocol that is defined.
	 */
	private byte[] encodeMetaInfo(Map<MetaInformationCode, String> metaHeaders) {
		// An empty map encodes as the single zero byte, the same marker write uses when there is
		// no meta information.
		if (metaHeaders.isEmpty())
			return new byte[] { 0 };

		List<Byte> encodedMetaInfo = new ArrayList<Byte>();

		for (Map.Entry<MetaInformationCode, String> entry : metaHeaders.entrySet()) {

			Byte metaCode = entry.getKey().code();
			// The length counts UTF-8 bytes, as InMultiplexer reads them, not characters.
			byte[] encodedFV = entry.getValue().getBytes(StandardCharsets.UTF_8);
			int nBytesFV = encodedFV.length;
			// The value length is taken big-endian with leading zero bytes dropped: a 3-byte value
			// gives 00 00 00 03, kept as the single byte 03, and an empty value gives a zero-byte
			// length field.
			ByteBuffer bBuffer = ByteBuffer.allocate(4)
					.putInt(nBytesFV).position(0);
			byte[] convertedContentLen = bBuffer.array();
			List<Byte> encodedFL = new ArrayList<Byte>();
			boolean metNotZero = false;
			for (byte data : convertedContentLen) {
				if (data != 0) {
					metNotZero = true;
				}
				if (metNotZero)
					encodedFL.add(data);
			}
			int encodedFLF = encodedFL.size();
			// A value of 16,777,216 bytes or more needs four length bytes, and then the whole meta
			// section collapses to the single zero byte, dropping every entry.
			if ((encodedFLF > 3)
					| (encodedFLF < 0))
				return new byte[] { 0 }; // the length field of a value may use at most 3 bytes
			// The header byte holds the meta code shifted left two bits, with the low two bits
			// giving the length-field size of 0 to 3; code 5 with a one-byte length gives 5<<2|1 =
			// 0x15.
			byte firstByte = (byte) (metaCode << 2 | (byte) (3 & encodedFLF));
			encodedMetaInfo.add(firstByte);
			encodedMetaInfo.addAll(encodedFL);
			for (int index = 0; index < encodedFV.length; index++) {
				encodedMetaInfo.add(encodedFV[index]);
			}
		}

		int contentSize = encodedMetaInfo.size();

		// The 2-byte section header sets the top bit and stores the entry byte count below it, not
		// counting itself; 5 entry bytes give 0x8005, written as 0x80 0x05.
		short metaLength = (short) (0x8000 | contentSize);
		ByteBuffer bBuffer = ByteBuffer.allocate(2)
				.putShort(metaLength).position(0);
		byte[] encodedMetaLength = bBuffer.array();
		byte[] result = new byte[encodedMetaLength.length + contentSize];
		result[0] = encodedMetaLength[0];
		result[1] = encodedMetaLength[1];
		for (int index = 0; index < contentSize; index++) {
			result[2 + index] = encodedMetaInfo.get(index);
		}
		return result;
	}
}
