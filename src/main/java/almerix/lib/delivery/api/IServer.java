package almerix.lib.delivery.api;

import java.util.Map;

import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.IPreParsingHook;

/**
 * Server counterpart of IClient. Listeners are attached through IEndPointEventSource.
 */
public interface IServer extends IEndPointEventSource {

	/**
	 * Call this to start the server, Method initiated the server failed if
	 * there is a problem serving on the address given in configuration bindAddr
	 * & port
	 * 
	 * @return current server object to chain .some().more().methods()
	 */
	IServer start();

	/**
	 * Method is responsible of shutting down the server
	 */
	void stop();

	/**
	 * Registers supplied message group for the corresponding processor, this
	 * will be strongly bound with that processor meaning overall server's each
	 * new connection will have this message group. This wont be affected by
	 * {@link ServerConfig} and eventually msggroup
	 * 
	 * @param msgGroup
	 *            {@link IMessageGroup}
	 * @param processor
	 *            {@link IMessageGroupProcessor}
	 * @return {@link IServer} - current server
	 */
	IServer registerMessageGroup(IMessageGroup msgGroup, IMessageGroupProcessor processor);

	/**
	 * Registers a {@link IPreParsingHook} for the supplied
	 * {@link IMessageGroup},</br>
	 * <b>!caution!</b> this hook may take effect on different
	 * {@link IMessageGroupProcessor} as different msg-msggroup-msgproc trios
	 * required a context switch</br>
	 * which is LEGAL however ensure that distinct message groups does not
	 * share same hook
	 * 
	 * @param messageGroup
	 *            - msggroup of the msg
	 */
	IServer registerPreParsingHook(IMessageGroup messageGroup, IPreParsingHook preParsingHook);

	/**
	 * Set transmission mechanism for initial transport during handshake
	 * this is required by protocols such StompOverWebSocket
	 * otherwise no need to set
	 * 
	 * @param transport
	 *            {@link ITransport}
	 * @return {@link IServer} - current server
	 */
	IServer setInitialTransport(ITransport transport);

	/**
	 * Set transmission mechanism for initial router during handshake
	 * this is required by protocols such as StompOverWebSocket
	 * otherwise no need to set
	 * 
	 * @param router
	 *            {@link IRouter}
	 * @return {@link IServer} - current server
	 */
	IServer setInitialRouter(IRouter router);

	/**
	 * @return Overall registered message groups for the server
	 */
	Map<IMessageGroup, IMessageGroupProcessor> getRegisteredMessageGroups();

	/**
	 * Returns registered {@link IPreParsingHook} used for installing for each
	 * new connection. Changes on this collection will taken effect afterwards
	 * 
	 * @return Map of {@link IMessageGroup} with it's
	 *         {@link IPreParsingHook}
	 */
	Map<IMessageGroup, IPreParsingHook> getRegisteredPreParsingHooks();

	/**
	 * Returns the server for chaining, like the other setters here. Keep-alive timing is set
	 * separately in ServerConfig through keepAliveInterval and idleStateKeepAlive.
	 */
	IServer setKeepAlive(boolean keepAlive);

	/**
	 * Reports the flag set by setKeepAlive.
	 */
	boolean isKeepAlive();

	/**
	 * Holds the bindAddr and port that start() serves on. A problem serving on them makes start
	 * fail.
	 */
	ServerConfig configuration();
}
