/*
 * Client whose channel setup picks a transport from a type string fixed at construction by
 * assisted injection. Each new SocketChannel gets a router and then an SSL, TCP or default
 * transport, and both are passed to setupChannel. The ConcreteTransportFactory arrives later
 * through setter injection, so it must be set before any channel is initialised.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import io.netty.channel.socket.SocketChannel;

import almerix.lib.delivery.api.ClientConfig;
import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.core.client.ClientEndPointMonitorFactory;
import almerix.lib.delivery.core.client.DefaultClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportAwareClient extends DefaultClient {

	private static Logger log = LoggerFactory
			.getLogger(TransportAwareClient.class);

	private String transportType;
	private ConcreteTransportFactory concreteTransportFactory;

	@Inject
	public TransportAwareClient(@Assisted String transportType,
			ClientConfig clientConfig, ClientEndPointMonitorFactory clientEPMF) {
		super(clientConfig, clientEPMF);

		this.transportType = transportType;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		IRouter router = ccFactory.createRouter(ch);
		ITransport transport = null;

		// Matching is exact and case-sensitive: "SSL", "Tcp" or a null type all fall through to
		// the default transport.
		if ("ssl".equals(this.transportType)) {
			transport = concreteTransportFactory.createSSLTransport(ch);
		} else if ("tcp".equals(this.transportType)) {
			transport = concreteTransportFactory.createTCPTransport(ch);
		} else {
			log.info("Transport Type is neither tcp or ssl. Using Default binded transport");
			transport = ccFactory.createTransport(ch);
		}

		setupChannel(ch, router, transport);

	}

	public ConcreteTransportFactory getConcreteTransportFactory() {
		return concreteTransportFactory;
	}

	/**
	 * Guice calls this injected setter after the constructor, which is why the factory is not a
	 * constructor argument.
	 */
	@Inject
	public void setConcreteTransportFactory(ConcreteTransportFactory concreteTransportFactory) {
		this.concreteTransportFactory = concreteTransportFactory;
	}

}
