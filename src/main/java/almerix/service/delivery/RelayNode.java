/*
 * Starts a node by building an injector from a DeliveryModule with the default config lookup.
 */
package almerix.service.delivery;

import com.google.inject.Guice;

public class RelayNode {
	public static void main(String[] args) throws InstantiationException {
		Guice.createInjector(new DeliveryModule());
	}
}
