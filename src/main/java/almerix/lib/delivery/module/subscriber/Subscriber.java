/*
 * Fans a single ISubscriber facade out to one ScopedSubscriber per configured scope. The
 * constructor builds the list once from SubscriberConfig through the injected factory. Every later
 * call, whether listener and processor attach or detach, or start and stop of consumption, is
 * forwarded to each scoped subscriber in list order. With no usable scopes every call does nothing
 * and getStreams returns an empty set.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.streamfinder.Source;

public class Subscriber implements ISubscriber {

	List<ScopedSubscriber> scopedSubscribers = new ArrayList<ScopedSubscriber>();

	@Inject
	public Subscriber(ScopedSubscriberFactory subsFactory, SubscriberConfig config) {

		for (Map.Entry<String, ScopedSubscriberConfig> entry : config.getScopes().entrySet()) {
			String scope = entry.getKey();
			ScopedSubscriberConfig scopedConfig = entry.getValue();

			// Scopes whose discovery stream collection is empty get no ScopedSubscriber at all.
			// For example, two scopes where one lists no streams yield a single entry.
			if (!scopedConfig.getDiscoveryStreams().isEmpty()) {
				scopedSubscribers.add(subsFactory.create(scope));
			}
		}
	}

	@Override
	public void attachListener(IEndPointListener listener) {
		scopedSubscribers.stream().forEach(subs -> subs.attachListener(listener));
	}

	@Override
	public void detachListener(IEndPointListener listener) {
		scopedSubscribers.stream().forEach(subs -> subs.detachListener(listener));
	}

	@Override
	public void startConsuming() {
		scopedSubscribers.stream().forEach(ScopedSubscriber::startConsuming);
	}

	@Override
	public void stopConsuming() {
		scopedSubscribers.stream().forEach(ScopedSubscriber::stopConsuming);
	}

	@Override
	public void attachMessageGroupProcessor(IMessageGroupProcessor messageGroupProcessor) {
		scopedSubscribers.stream().forEach(subs -> subs.attachMessageGroupProcessor(messageGroupProcessor));
	}

	@Override
	public void detachMessageGroupProcessor(IMessageGroupProcessor messageGroupProcessor) {
		scopedSubscribers.stream().forEach(subs -> subs.detachMessageGroupProcessor(messageGroupProcessor));
	}

	@Override
	public Set<Source> getStreams() {
		// Flattens each scoped subscriber's stream collection into one set, so a Source reported
		// by two scopes appears once, as decided by Source's equals.
		return scopedSubscribers.stream().map(ScopedSubscriber::getStreams).flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}
}
