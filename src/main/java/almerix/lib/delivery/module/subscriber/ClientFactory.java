package almerix.lib.delivery.module.subscriber;

import almerix.lib.delivery.api.IClient;

/**
 * Builds an IClient for the given transport type.
 */
public interface ClientFactory {
        IClient create(final String transportType);

}
