package almerix.lib.delivery.api;

import io.netty.util.AttributeKey;

import java.util.concurrent.CompletableFuture;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.api.messages.MessageWrapper;

/**
 * interface for an endpoint where number of connections can come & go
 * 
 *
 */
public interface IEndPoint extends IEndPointEventSource {

	/**
	 * sends a message using this endpoint for further lifetime (not for reply)
	 * 
	 * @param msgWrapper
	 *            - message wrapper
	 */
	void send(MessageWrapper msgWrapper) throws Exception;

	/**
	 * registers a message group handle that would be strongly bound with this end point
	 * 
	 * @param messageGroup
	 *            - message group
	 * @param groupProcessor
	 *            - process for message group
	 */
	void registerGroupProcessor(IMessageGroup messageGroup, IMessageGroupProcessor groupProcessor);

	/**
	 * registers a pre parsing hook strongly bound with this endpoint and it would
	 * take the effect pre parsing for the supplied messagegroup
	 * 
	 * @param messageGroup
	 *            - preparsing hook for message group
	 * @param preParsingHook
	 *            - the implementation of the hook, for the message that's being processed
	 */
	void registerPreParsingHook(IMessageGroup messageGroup, IPreParsingHook preParsingHook);

	/**
	 * de registers the pre parsing hook
	 * 
	 * @param groupId
	 *            - id of the message group of the pre parsing hook
	 */
	void deregisterPreParsingHook(byte groupId);

	/**
	 * @return the ip address of the peer
	 */
	String getPeerIp();

	/**
	 * @return the port of the peer
	 */
	int getPeerPort();

	/**
	 * @return true if this endpoint is connected
	 */
	boolean isConnected();

	/**
	 * close the connection attached to this endpoint
	 */
	void close();

	/**
	 * @param cc allows to change the core component implementation of transport & router
	 * not allowed to attach the same type of core component. ie: changing transport to router
	 * or vice-versa.
	 * @return the current endpoint
	 */
	IEndPoint changeCoreComponent(final CoreComponent cc);

	/**
	 * Use this method with caution. Because you are outboxing the msg from the completer endpoint
	 * with this endpoint and the caller might not be able to close the connection of this endpoint
	 * do these steps manually
	 * 
	 * @param msgWrapper - msg to be sent
	 * @param timeout - in milliseconds
	 * @return - the future to keep track of the response
	 */
	CompletableFuture<MessageWrapper> request(final MessageWrapper msgWrapper, long timeout) throws Exception;

	/**
	 * @param requestWrapper - in the form of {@link MessageWrapper}, this will be used to construct the necessary fields
	 * @param msgWrapper     - the message to be sent to ep
	 * @throws Exception 
	 */
	void reply(final MessageWrapper requestWrapper, final MessageWrapper msgWrapper) throws Exception;

	/**
	 * Adds the given handler to the end of this endpoint's channel pipeline.
	 */
	void addHandler(NamedHandler h);

	/**
	 * Removes the given handler with the given name from this endpoint's
	 * channel pipeline.
	 */
	void removeHandler(String name);

	/**
	 * Set the given state using the given key
	 * Can be used to send objects between each message-messagegroup-messageprocessor
	 * over this endpoint.
	 *
	 * Ex: do not lose env while context switching between two hookless msgs across
	 * two different message-messagegroups
	 * 
	 * @param stateKey
	 *            Attribute Key
	 * @param stateValue
	 *            value to be stored with stateKEy
	 */
	<T> void setState(AttributeKey<T> stateKey, T stateValue);

	/**
	 * Retrieves the value using the given key
	 * 
	 * @param stateKey
	 *            What should be the Attribute Key
	 * @return Value stored
	 */
	<T> T getState(AttributeKey<T> stateKey);
	
	/**
	 * Builds a peer label for logs, such as the router's missing-processor error. Two endpoints to
	 * the same peer address and port get the same string, so it is not a unique key.
	 */
	default String getIdentifier() {
		return getPeerIp() + ":" + getPeerPort();
	}

}
