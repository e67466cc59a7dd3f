/*
 * Generic buffer contract for messages of type T, implemented by MessageBuffer.
 */
package almerix.lib.delivery.core;

public interface IMessageBuffer<T> {

	public T popMessage();
	
	public void pushMessage(final T message);
	
	public boolean hasMessage();
	
	public int getMessageCount();
	
	public T inspectMessage();
	
}
