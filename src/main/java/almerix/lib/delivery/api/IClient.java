package almerix.lib.delivery.api;

import java.util.Map;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.IPreParsingHook;

/**
 * 
 * Client Abstraction
 *
 */
public interface IClient extends IEndPointEventSource {

	/**
	 * Entry point for connection/reconnection to server It's the responsibility
	 * of the client to call connect again after disconnection
	 */
	IClient connect();

	/**
	 * shuts down connection from the server
	 */
	void disconnect();

	/**
	 * Pairs a message group with its processor for this client. The pairs are what
	 * getRegisteredMessageGroups reports.
	 */
	IClient registerMessageGroup(IMessageGroup mg, IMessageGroupProcessor mgp);

	/**
	 * Hooks are keyed by message group, as getRegisteredPreParsingHooks shows, so a second hook
	 * for the same group can take the first one's place.
	 */
	IClient registerPreParsingHook(IMessageGroup mg, IPreParsingHook preHook);
	
	/**
	 * Client settings object; see ClientConfig for the fields.
	 */
	ClientConfig configuration();

	/**
	 * 
	 * @param t
	 *            The {@link ITransport} instance of this client
	 * @return The current instance of client with the {@link ITransport}
	 */
	IClient setInitialTransport(ITransport t);

	/**
	 * 
	 * @param r
	 *            The {@link IRouter} instance of this client
	 * @return The current instance of client with the {@link IRouter}
	 */
	IClient setInitialRouter(IRouter r);

	/**
	 * @return Overall registered message groups of the client
	 */
	Map<IMessageGroup, IMessageGroupProcessor> getRegisteredMessageGroups();

	/**
	 * 
	 * @return The pre parsing hooks that are registered with the overall client
	 */
	Map<IMessageGroup, IPreParsingHook> getRegisteredPreParsingHooks();

	/**
	 * Used by transport which controls the keep alive functionality
	 * 
	 * @param keepAlive
	 */
	IClient setKeepAlive(boolean keepAlive);

	/**
	 * @return true if keepAlive enabled for this client
	 */
	boolean isKeepAlive();

	/**If the client is connected, you can reach and control the endpoint attached to the client
	 * If u call this method during disconnected state, then you will get null as there's
	 * no endpoint running for this client during disconnection
	 * 
	 * @return the endpoint running for this client
	 */
	IEndPoint getEndPoint(); 

}
