/*
 * A FIFO buffer over a LinkedBlockingQueue with no set capacity: push does not wait for space,
 * while pop and inspect return null on an empty queue instead of waiting.
 */
package almerix.lib.delivery.core;

import java.util.concurrent.LinkedBlockingQueue;

public class MessageBuffer<T> implements IMessageBuffer<T>{

	private LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<T>();
	
	@Override
	public T popMessage() {
		return queue.poll();
	}
	
	@Override
	public void pushMessage(T msg) {
		queue.add(msg);
	}
	
	@Override
	public boolean hasMessage() {
		return !queue.isEmpty();
	}

	@Override
	public int getMessageCount() {
		return queue.size();
	}
	
	@Override
	public T inspectMessage(){
		return queue.peek();
	}

	
}
