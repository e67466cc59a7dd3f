package almerix.lib.delivery.api.messages;

/**
 * This runs on a message before parsing. Returning false stops further processing of that message.
 */
public interface IPreParsingHook extends IMessageHandler {
	
	/**
	 * @param message the unparsed message
	 * @return true if more processing is to be done, false otherwise
	 */
	public boolean processUnParsedMessage(MessageWrapper message);

}
