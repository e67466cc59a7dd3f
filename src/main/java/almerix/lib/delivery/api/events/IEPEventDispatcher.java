package almerix.lib.delivery.api.events;

import java.util.List;

import almerix.lib.delivery.api.IEndPointListener;

/**
 * This is a manager class used to register, deregister and 
 * dispatch certain specific events. With each event, this 
 * manager is going to invite the registered consumers
 * to execute a certain method in relation to the event.
 */
public interface IEPEventDispatcher {

	/**
	 * Register a new listener in the event dispatcher.
	 * 
	 * @param listener listener
	 */
	public void registerListener(IEndPointListener listener);
	
	/**
	 * De-register a listener.
	 * 
	 * @param listener listener
	 */
	public void deregisterListener(IEndPointListener listener);
	
	/**
	 * Invite listeners to react on a certain {@link EPEvent}
	 * 
	 * @param event event
	 */
	public void dispatchEvent(EPEvent event);
	
	/**
	 * @return a list of all the currently registered listeners
	 */
	public List<IEndPointListener> getAllRegisteredListeners();
}
