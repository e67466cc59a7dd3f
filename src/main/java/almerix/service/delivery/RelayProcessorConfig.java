/*
 * Holder for a single private advertiseUrl string.
 */
package almerix.service.delivery;

public class RelayProcessorConfig {
	private String advertiseUrl;
}
