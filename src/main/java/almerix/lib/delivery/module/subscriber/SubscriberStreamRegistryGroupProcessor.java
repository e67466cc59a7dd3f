/*
 * Handles the stream registry message group for one ScopedSubscriber. Outgoing register,
 * deregister and consume requests each name one stream of one group and are wrapped with message
 * class 0 of the injected StreamRegistryMessageGroup. Incoming responses are handed to the
 * subscriber's actOnStreamRegistryResponse together with their endpoint. The subscriber must be
 * set through setSubscriber before process is called. Send errors are logged and swallowed.
 */
package almerix.lib.delivery.module.subscriber;

import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Set;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryMessageGroup;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryRequest;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriberStreamRegistryGroupProcessor implements
		IMessageGroupProcessor {

	private static Logger log = LoggerFactory
			.getLogger(SubscriberStreamRegistryGroupProcessor.class);
	private ScopedSubscriber subscriber;
	@Inject
	StreamRegistryMessageGroup streamGroup;

	/**
	 * Public millisecond constants: 1000 gives one second and 7000 gives seven seconds.
	 */
	public static final long DELAY_BETWEEN_STREAM_REGISTRATION_MS = 1000;
	public static final long DEREGISTRATION_TIMEOUT_MS = 7000;

	@Inject
	public SubscriberStreamRegistryGroupProcessor() {

	}

	/**
	 * Only null wrappers, null payloads and StreamRegistryRequest payloads are filtered out here.
	 * Any other payload is cast to StreamRegistryResponse and passed on.
	 */
	@Override
	public void process(MessageWrapper mw) {
		if (mw == null) {
			log.error("Fatal. Received Empty Message in wrapper");
			return;
		}
		if (mw.msg() == null) {
			log.error("Received Empty Ramw message for {} from {}",
					mw.getMessageClass(), mw.getEndpoint().getIdentifier());
			return;
		}
		if (mw.msg() instanceof StreamRegistryRequest) {
			log.error(
					"Received Non compliant message {} from {} .Expecting only response",
					mw.msg().toString(), mw.getEndpoint().getIdentifier());
			return;
		}

		subscriber.actOnStreamRegistryResponse(mw.getEndpoint(),
				(StreamRegistryResponse) mw.msg());

	}

	/**
	 * Builds a single-stream request from the StreamId's group and stream name. For example, group
	 * 5 with stream "x" becomes group 5 and streams {"x"}.
	 */
	protected void registerStream(IEndPoint ep, StreamId streamId) {
		StreamRegistryRequest request = new StreamRegistryRequest();
		request.setMessageGroup(streamId.group);
		Set<String> streams = new HashSet<>();
		streams.add(streamId.stream);
		request.setStreams(streams);
		request.setRequestType(StreamRegistryRequest.REGISTRATION_REQUEST);
		_sendMessage(request, ep);

	}

	/**
	 * Same request shape as registerStream, with only the request type changed. It also logs the
	 * endpoint, which registration does not.
	 */
	protected void deRegisterStream(IEndPoint ep, StreamId streamId) {
		StreamRegistryRequest request = new StreamRegistryRequest();
		request.setMessageGroup(streamId.group);
		Set<String> streams = new HashSet<>();
		streams.add(streamId.stream);
		request.setStreams(streams);
		request.setRequestType(StreamRegistryRequest.DEREGISTRATION_REQUEST);
		log.info("Sending deregistration request: {}", ep.getIdentifier());
		_sendMessage(request, ep);
	}

	/**
	 * Shared by registration and deregistration so that both use the same wrapper class and the
	 * same error log.
	 */
	private void _sendMessage(StreamRegistryRequest request, IEndPoint ep) {
		MessageWrapper mw = new MessageWrapper(request,
				streamGroup.classById((byte) 0));
		try {
			ep.send(mw);
		} catch (Exception e) {
			log.error(
					"Error sending StreamRegistrationRequest for  {} {} to endpoint {}",
					request.getMessageGroup(), request.getStreams().toString(),
					ep.getIdentifier(), e);
		}
	}

	/**
	 * Builds the same single-stream request with CONSUMPTION_REQUEST. It does its own wrapping and
	 * sending so that its error log names the stream id fields rather than the request.
	 */
	protected void consumeStream(IEndPoint ep, StreamId streamId) {
		StreamRegistryRequest request = new StreamRegistryRequest();
		request.setMessageGroup(streamId.group);
		Set<String> streams = new HashSet<>();
		streams.add(streamId.stream);
		request.setStreams(streams);
		request.setRequestType(StreamRegistryRequest.CONSUMPTION_REQUEST);
		MessageWrapper mw = new MessageWrapper(request,
				streamGroup.classById((byte) 0));
		try {
			ep.send(mw);
		} catch (Exception e) {
			log.error(
					"Error sending StreamConsumption for  {} {} to endpoint {}",
					streamId.group, streamId.stream, ep.getIdentifier(), e);
		}
	}

	@Override
	public void onRegistered(IEndPoint endpoint) {
		log.info("SubscriberStreamRegistryGroupProcessor registered to endpoint {}",
				endpoint.getIdentifier());
	}

	@Override
	public IMessageGroup messageGroup() {
		return streamGroup;
	}

	/**
	 * Deregistration and dropState keep no per-endpoint state here, so both leave everything
	 * unchanged.
	 */
	@Override
	public void onDeregistered(IEndPoint endpoint) {

	}

	public void dropState(IEndPoint endpoint) {

	}

	public ScopedSubscriber getSubscriber() {
		return subscriber;
	}

	public void setSubscriber(ScopedSubscriber subscriber) {
		this.subscriber = subscriber;
	}

}
