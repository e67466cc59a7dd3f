package almerix.lib.delivery.api.messages;

import almerix.lib.delivery.api.IEndPoint;

/**
 * Interface logically grouping processing for 
 * a certain message group
 */
public interface IMessageHandler {

	/**
	 * Notifies this handler, that a new endPoint has connected
	 * to the product.
	 *
	 * @param endPoint the end point, that just connected.
	 */
	public void onRegistered(IEndPoint endPoint);
	
	/**
	 * Notifies this handler, that an endPoint has disconnected.
	 *
	 * @param endPoint the no longer connected end point.
	 */
	public void onDeregistered(IEndPoint endPoint);

	/**
	 * Returns the group, this handler processes messages for.
	 * @return the group for which, processings is logically grouped.
	 */
	public IMessageGroup messageGroup();
}
