/*
 * Adds to IMessageHandler a process call that takes a MessageWrapper and may throw any Exception.
 */
package almerix.lib.delivery.api.messages;

public interface IMessageGroupProcessor
	extends IMessageHandler {
	
	public void process(MessageWrapper msgWrapper) throws Exception;
}
