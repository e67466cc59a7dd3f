/*
 * Marker extension of IMessageGroupProcessor, adding no methods, returned as an engine's
 * out-processor.
 */
package almerix.service.delivery;

import almerix.lib.delivery.api.messages.IMessageGroupProcessor;

public interface IOutProcessor extends IMessageGroupProcessor {
}
