package almerix.service.delivery;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.messages.GenericMessageGroup;
import almerix.lib.delivery.core.metainfo.StreamNameCode;

/**
 * The upstream feed server's engine in tests: a node built by DeliveryModule with this engine
 * accepts every stream of the generic group, advertises its stream at level 0 once started, sends
 * messages with the StreamName meta code to the consumers of a stream and records what it gets.
 */
class FeedEngine extends AbstractProcessingEngine implements IOutProcessor {

	/** The level the feed advertises its stream at. */
	public static class Config extends ProcessorConfig {
		int level;
	}

	/** The plug-in that DeliveryModule installs from the processors map. */
	public static class Plugin extends AbstractModule {
		final FeedEngine engine = new FeedEngine();

		public Plugin(Config config) {
			engine.level = config.level;
		}

		@Override
		protected void configure() {
			Multibinder.newSetBinder(binder(), AbstractProcessingEngine.class).addBinding().toInstance(engine);
		}
	}

	static final String STREAM = "prices";
	final GenericMessageGroup group = new GenericMessageGroup();
	final Map<String, Set<IEndPoint>> consumers = new ConcurrentHashMap<>();
	final BlockingQueue<MessageWrapper> received = new LinkedBlockingQueue<>();
	int level;

	/** A feed node's config: the relay's shipped config with this engine as its only processor. */
	static DeliveryConfig config(String serviceId, int port, int level) {
		DeliveryConfig config = RelayFixture.shippedConfig(serviceId, port);
		Config feed = new Config();
		feed.level = level;
		config.setProcessors(Map.of(Plugin.class, feed));
		config.getSubscriberConfig().getScopes().get("feed").setDiscoveryStreams(Map.of());
		return config;
	}

	static FeedEngine of(Injector feed) {
		return (FeedEngine) feed.getInstance(Amalgamate.class).getProcessors().iterator().next();
	}

	void publish(String stream, String text) throws Exception {
		for (IEndPoint ep : consumers.getOrDefault(stream, Set.of())) {
			MessageWrapper mw = new MessageWrapper(text, group.STRING);
			mw.addMetaInformation(new StreamNameCode(), stream);
			ep.send(mw);
		}
	}

	@Override
	public void onStartUp() {
		startStream(STREAM, level);
	}

	@Override
	protected boolean actOnStreamRegistrationRequest(IEndPoint endPoint, String stream) {
		return true;
	}

	@Override
	protected boolean actOnStreamDeRegistrationRequest(IEndPoint endPoint, String stream) {
		consumers.getOrDefault(stream, Set.of()).remove(endPoint);
		return true;
	}

	@Override
	protected void startPublishing(IEndPoint endPoint, String stream) {
		consumers.computeIfAbsent(stream, s -> ConcurrentHashMap.newKeySet()).add(endPoint);
	}

	@Override
	protected void actOnEndPointDiscontinued(IEndPoint endPoint) {
		consumers.values().forEach(eps -> eps.remove(endPoint));
	}

	@Override
	public IMessageGroup getMessageGroup() {
		return group;
	}

	@Override
	public IInProcessor getInProcessor() {
		return null;
	}

	@Override
	public IOutProcessor getOutProcessor() {
		return this;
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
