package almerix.service.delivery;

import java.util.concurrent.CompletableFuture;

import almerix.lib.delivery.api.IEndPointEventSource;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.module.streamregistry.IStreamRegistry;
import almerix.lib.delivery.module.subscriber.ISubscriber;

/**
 * processor is the basic unit that handles all processing for one group.
 * 
 *
 */
public interface IProcessingEngine extends IEndPointEventSource, IEndPointListener {
	
	IInProcessor getInProcessor();
	
	IOutProcessor getOutProcessor();
	
	/**
	 * the message group handled by this engine
	 */
	IMessageGroup getMessageGroup();
	
	/**
	 * for stream registry
	 */
	IStreamRegistry getStreamRegistry();
	
	void setStreamRegistry(IStreamRegistry registry);
	
	/**
	 * get out subscriber
	 */
	ISubscriber getSubscriber();
	
	void setSubscriber(ISubscriber subscriber);
	/**
	 * tell pe to prepare for deployment
	 */
	void onStartUp();
	
	void startStream(String streamName, int level);
	
	void setConnected(boolean connected);
	
	CompletableFuture<Void> stopStream(String streamName, int level, long timeout);
	

	
}
