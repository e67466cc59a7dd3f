/*
 * Contract for a service that sources and listens to endpoint events and exposes its message
 * processor.
 */
package almerix.lib.delivery.module.auth;

import almerix.lib.delivery.api.IEndPointEventSource;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;

public interface IAuthService extends IEndPointEventSource, IEndPointListener{

	public IMessageGroupProcessor getProcessor();
}
