/*
 * Builds a client from the delivery library's own subscriber module, connects it to a relay and
 * records every message it gets into one queue. Each registered message group gets a Recorder, so
 * auth, registry and any extra groups share that queue in arrival order. Tests send with send or
 * authenticate and read with the next methods. These wait up to a timeout and skip messages of
 * other groups; skipped messages are dropped from the queue.
 */
package almerix.service.delivery;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import almerix.lib.delivery.api.IClient;
import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.SslConfig;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.CommonDependencies;
import almerix.lib.delivery.module.auth.messages.AuthGroup;
import almerix.lib.delivery.module.auth.messages.beans.AuthContent;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryMessageGroup;
import almerix.lib.delivery.module.subscriber.ClientFactory;
import almerix.lib.delivery.module.subscriber.DefaultSubscriberModule;
import almerix.lib.delivery.module.subscriber.SubscriberConfig;
import almerix.lib.streamfinder.SessionTicket;

/**
 * A downstream peer made of the library's own client: it connects over tcp (or ssl), and queues
 * each message it receives.
 */
class TestClient {

	final AuthGroup auth;
	final StreamRegistryMessageGroup registry = new StreamRegistryMessageGroup();
	/**
	 * Filled by every Recorder and drained by the next methods; being a blocking queue, it lets
	 * the test thread wait for messages.
	 */
	final BlockingQueue<MessageWrapper> received = new LinkedBlockingQueue<>();
	final IClient client;
	final Injector injector;

	TestClient(String transport, int port, IMessageGroup... moreGroups) {
		// Without an explicit SSL config the client trusts any self-signed certificate, so tests
		// against generated certificates can connect.
		this(transport, "127.0.0.1", port, trustingAny(), moreGroups);
	}

	TestClient(String transport, String host, int port, SslConfig ssl, IMessageGroup... moreGroups) {
		SubscriberConfig config = new SubscriberConfig();
		config.setSslConfig(ssl);
		// Each client builds its own injector from the common dependencies and a subscriber module
		// that carries this SSL config.
		injector = Guice.createInjector(new CommonDependencies(), new DefaultSubscriberModule(config));
		auth = injector.getInstance(AuthGroup.class);
		client = injector.getInstance(ClientFactory.class).create(transport);
		client.configuration().setHost(host);
		client.configuration().setPort(port);
		client.registerMessageGroup(auth, new Recorder(auth));
		client.registerMessageGroup(registry, new Recorder(registry));
		for (IMessageGroup group : moreGroups)
			client.registerMessageGroup(group, new Recorder(group));
		// A null result from connect means no connection, and it is turned into an exception so
		// the test fails at once.
		if (client.connect() == null)
			throw new IllegalStateException("cannot connect to " + port);
	}

	static SslConfig trustingAny() {
		SslConfig ssl = new SslConfig();
		ssl.setEnableSelfSignedCert(true);
		return ssl;
	}

	IEndPoint endPoint() {
		return client.getEndPoint();
	}

	void send(Object message, almerix.lib.delivery.api.messages.IMessageClass<?> cls) throws Exception {
		endPoint().send(new MessageWrapper(message, cls));
	}

	void authenticate(SessionTicket login, String clientId, String ticket, String scope) throws Exception {
		AuthContent content = new AuthContent();
		content.setClientId(clientId);
		content.setTicket(ticket);
		// The cookie from the login session goes with the ticket, client id and scope.
		content.setSessionData(login.getCookie());
		content.setFeedScope(scope);
		send(content, auth.TCP_AUTH_CONTENT);
	}

	/** The next message received, or null after five seconds. */
	MessageWrapper next() throws InterruptedException {
		return received.poll(5, TimeUnit.SECONDS);
	}

	/** The next message of that group, skipping others, or null after five seconds. */
	@SuppressWarnings("unchecked")
	<T> T next(IMessageGroup group) throws InterruptedException {
		// Delegates to the id-based wait, so messages of other groups are discarded, and casts the
		// payload to the type the caller expects.
		MessageWrapper mw = next(group.id(), 5000);
		return mw == null ? null : (T) mw.msg();
	}

	/** The next message of that group id, skipping others, or null after five seconds. */
	MessageWrapper next(int groupId) throws InterruptedException {
		return next(groupId, 5000);
	}

	MessageWrapper next(int groupId, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		MessageWrapper mw;
		// The remaining time shrinks on each poll, and a non-matching message is dropped while
		// waiting goes on. For example, with 5000 ms and a foreign message after 1200 ms, the next
		// poll waits about 3800 ms. Once time is up, poll gets a non-positive wait and returns
		// null at once if the queue is empty.
		while ((mw = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
			if (mw.getMessageGroup().id() == groupId)
				return mw;
		return null;
	}

	void close() {
		client.disconnect();
	}

	/**
	 * Records each message of its group into the shared queue; the registration callbacks need no
	 * action.
	 */
	private class Recorder implements IMessageGroupProcessor {
		private final IMessageGroup group;

		Recorder(IMessageGroup group) {
			this.group = group;
		}

		@Override
		public void process(MessageWrapper msgWrapper) {
			received.add(msgWrapper);
		}

		@Override
		public void onRegistered(IEndPoint endPoint) {
		}

		@Override
		public void onDeregistered(IEndPoint endPoint) {
		}

		@Override
		public IMessageGroup messageGroup() {
			return group;
		}
	}
}
