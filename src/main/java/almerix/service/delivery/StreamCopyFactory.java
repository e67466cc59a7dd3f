package almerix.service.delivery;

import almerix.lib.delivery.api.messages.IMessageGroup;

/**
 * factory used to create a StreamCopyPe for a message group type
 */
public interface StreamCopyFactory {
	public StreamCopyPe create(Class<? extends IMessageGroup> groupType);
}
