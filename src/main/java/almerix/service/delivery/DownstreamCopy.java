/*
 * Pre-parsing hook that copies an incoming raw message, unparsed, to every other endpoint
 * consuming the same stream of this group. The bytes are read once and copied into a fresh buffer
 * for each receiver, and each copy carries the sender's message class and meta information.
 */
package almerix.service.delivery;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.Set;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.MetaInformationCode;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.EndPoint;
import almerix.lib.delivery.core.metainfo.StreamNameCode;
import almerix.lib.delivery.module.streamregistry.IStreamRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For downstream we will do the copy operation
 * 
 *
 */
public class DownstreamCopy implements IPreParsingHook {
	static final Logger log = LoggerFactory.getLogger(DownstreamCopy.class);
	final IMessageGroup group;
	final IStreamRegistry registry;
	
	public DownstreamCopy(IStreamRegistry sr, IMessageGroup group){
		this.registry=sr;
		this.group=group;
	}

	@Override
	public void onRegistered(IEndPoint endpoint) {
		//nothing here
	}

	@Override
	public void onDeregistered(IEndPoint endpoint) {
		//nothing here	
	}

	@Override
	public IMessageGroup messageGroup() {
		return group;
	}
	
	@Override
	public boolean processUnParsedMessage(MessageWrapper mw) {
		ByteBuf buf = (ByteBuf) mw.msg();
		byte [] rawData = new byte[buf.readableBytes()];
		// Reading advances the source buffer's reader index, so afterwards the original buffer has
		// no readable bytes left.
		buf.readBytes(rawData);
		MetaInformationCode code = new StreamNameCode();
		// Receivers come from the stream registry, keyed by group id and the message's stream name
		// meta information.
		Set<IEndPoint> epset = registry.getConsumingEndPoints(group.id(), mw.getMetaInformation(code));
		for (IEndPoint ep: epset){
			//we do no copy back to same dude
			if (ep != mw.getEndpoint()) {
				// Each copy is allocated from the receiver's own channel allocator, which requires
				// the receiver to be an EndPoint.
				ByteBuf bufNew = ((EndPoint)ep).getChannel().alloc().buffer();
				bufNew.writeBytes(rawData);
				MessageWrapper mwNew = new MessageWrapper(bufNew, mw.getMessageClass());
				mwNew.setMetaInformation(mw.getMetaInformation());
				mwNew.encodeMessage(false);
				try {
					ep.send(mwNew);
				} catch (Exception e) {
					log.error("Unable to broadcast message to "+ep+". "+e.getMessage()+" | "+Arrays.asList(e.getStackTrace()));
				}
			}
		}
		// Returns false whether or not any copy was sent.
		return false;
	}
}
