/*
 * Binds a Netty socket channel to a transport and router pair in its pipeline and sends messages
 * through that channel with a cap on writes made while it is not writable. The constructor links
 * both components back to this endpoint, adds the marker handler and then has the transport and
 * router attach. send, request and reply check the message's endpoint, wrap it in a
 * NettyMessageWrapper and hand it to controlledWriteAndFlush with a fresh promise.
 * changeCoreComponent swaps a component in the live pipeline, copies the router's registrations
 * and announces the change through the injected dispatcher, which also holds the endpoint's
 * listeners.
 */
package almerix.lib.delivery.core;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPromise;
import io.netty.channel.DefaultChannelPromise;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import almerix.lib.delivery.api.CoreComponent;
import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.TransportRouterMarker;
import almerix.lib.delivery.api.events.CoreComponentChangedEvent;
import almerix.lib.delivery.api.events.IEPEventDispatcher;
import almerix.lib.delivery.api.exceptions.MessageEncodingException;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.tasks.ResponseFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndPoint implements IEndPoint{

	//-- Logger
	private static Logger log = LoggerFactory.getLogger(EndPoint.class);

	//-- Channel layer
	private SocketChannel channel;
	private IRouter router;
	private ITransport transport;

	private ChannelFutureListener channelFutureListener;
	private IEPEventDispatcher eventDispatcher;
	/**
	 * Number of consecutive writes issued while the channel was not writable; any write on a
	 * writable channel resets it to zero.
	 */
	private int pendingWriteTasksCount;
	/**
	 * With 1000, unwritable writes 1 through 1000 still go out, and the 1001st closes the channel
	 * instead of writing.
	 */
	private int maxPendingWriteTasksAllowed=1000;

	//-- public constructor
	@Inject
	public EndPoint(@Assisted SocketChannel channel, @Assisted IRouter router,
			@Assisted ITransport transport)
	{
		//-- Save progress
		this.channel = channel;
		this.router = router;
		this.transport = transport;
		this.router.setEndPoint(this);
		this.transport.setEndPoint(this);
		// Guice runs the @Inject setter only after this constructor returns, so eventDispatcher is
		// still null during construction and pipeline setup.
		setupInitialPipeline();
		pendingWriteTasksCount = 0;
	}

	private void setupInitialPipeline()
	{
		TransportRouterMarker trMarker = TransportRouterMarker.getInstance();

		// The marker is added with addLast before the transport and router attach to the same
		// pipeline.
		channel.pipeline().addLast(trMarker.getName(), trMarker);
		transport.attach(channel.pipeline());
		transport.setEndPoint(this);
		router.attach(channel.pipeline());
		router.setEndPoint(this);
	}

	@Override
	public void send(MessageWrapper mw) {

		checkEndPoint(mw);
		// channelFutureListener may be null, in which case sendMessage adds only the
		// encoding-failure listener.
		sendMessage(mw,channelFutureListener);
	}

	public void send(MessageWrapper mw,ChannelFutureListener cfListener) {
		checkEndPoint(mw);
		sendMessage(mw,cfListener);
	}


	private void sendMessage(MessageWrapper mw, ChannelFutureListener cfListener) {
		NettyMessageWrapper nettyMessageWrapper = new NettyMessageWrapper(mw);
		// Each write gets its own promise, so the listeners added below fire for this message
		// only.
		ChannelPromise promise = new DefaultChannelPromise(channel);

		if (cfListener != null) {
			promise.addListener(cfListener);
		}

		// Netty notifies promise listeners in the order they were added, so the caller's listener
		// runs before this encoding-failure listener.
		promise.addListener(MessageEncodingException.FIRE_ROUTER_ENCODE_EXCEPTION_ON_FAILURE);

		controlledWriteAndFlush(nettyMessageWrapper, promise);
	}



	private void controlledWriteAndFlush(NettyMessageWrapper nettyMessageWrapper, ChannelPromise promise) {
		// While the channel is writable the counter is cleared and the write goes straight out.
		if (channel.isWritable()) {
			pendingWriteTasksCount = 0;
			channel.writeAndFlush(nettyMessageWrapper, promise);
		} else {
			pendingWriteTasksCount++;
			if (pendingWriteTasksCount <= maxPendingWriteTasksAllowed) {
				
				channel.writeAndFlush(nettyMessageWrapper, promise);
			} else {
				log.warn("Channel not writable, closing remote connection: {}", channel.remoteAddress());
				channel.close();
			}
		}
	}

	private void checkEndPoint(final MessageWrapper mw) throws EndPointMismatchException {
		// A message with no endpoint set passes the check; a message bound to any other endpoint
		// throws.
		if (mw.getEndpoint() != null && mw.getEndpoint() != this) {
			throw new EndPointMismatchException();
		}
	}

	@Override
	public void registerGroupProcessor(IMessageGroup group, 
			IMessageGroupProcessor groupProcessor) 
	{		
		Map<IMessageGroup, IMessageGroupProcessor> registeredGroupProcessors = this.router.getRegisteredMessageGroups();
		if(registeredGroupProcessors!=null)
		{
			for (Map.Entry<IMessageGroup, IMessageGroupProcessor> entry : registeredGroupProcessors.entrySet()) 
			{
			    // A registration counts as a duplicate only when the group matches by isSameGroup
			    // and the processor is the same instance; another processor for the same group is
			    // still registered, and onRegistered is called only when registration actually
			    // happens.
			    if(entry.getKey().isSameGroup(group) && entry.getValue()==groupProcessor)
			    {
			    	log.warn("GroupProcessor is already registered. Not taking any action");
			    	return;
			    }
			}
		}

		this.router.registerProcessor(group, groupProcessor);	
		groupProcessor.onRegistered(this);
	}
	
	@Override
	public void registerPreParsingHook(IMessageGroup group, 
			IPreParsingHook preParsingHook) 
	{		
		Map<IMessageGroup, IPreParsingHook> registeredPreparsingHooks = 
				this.router.getRegisteredPreParsingHooks();
		if(registeredPreparsingHooks!=null)
		{
			for (Map.Entry<IMessageGroup, IPreParsingHook> entry : registeredPreparsingHooks.entrySet()) 
			{
			    // Same duplicate rule as for group processors: matching group and identical hook
			    // instance.
			    if(entry.getKey().isSameGroup(group) && entry.getValue()==preParsingHook)
			    {
			    	log.warn("PreParsingHook is already registered. Not taking any action");
			    	return;
			    }
			}
		}

		this.router.registerPreParsingHook(group, preParsingHook);
		
		preParsingHook.onRegistered(this);
	}
	
	@Override
	public void deregisterPreParsingHook(byte groupId) 
	{
		// Removal is by group id only, with no check that a hook is registered for it.
		this.router.deregisterPreParsingHook(groupId);
	}

	@Override
	public boolean isConnected()
	{
		if( channel==null )
			return false;
		
		return channel.isActive();
	}

	@Override
	public String getPeerIp()
	{
		if( channel==null )
			return null;

		// The remote address can be null when the channel is not connected, giving null here and
		// -1 from getPeerPort.
		InetSocketAddress socketAddress = channel.remoteAddress();

		if(socketAddress==null)
			return null;
		
		return socketAddress.getHostString();
	}

	@Override
	public int getPeerPort()
	{
		if( channel==null )
			return -1;
			
		InetSocketAddress socketAddress = channel.remoteAddress();
		 
		if(socketAddress==null)
			return -1;
		
		return socketAddress.getPort();
	}
	
	@Override
	public void close()
	{
		// Disconnects rather than closes; the endpoint-wide listener, if one is set, is told when
		// the disconnect completes.
		ChannelFuture future = channel.disconnect();
		if( channelFutureListener!=null )
		{
			future.addListener(channelFutureListener);
		}
	}

	public ChannelFutureListener getChannelFutureListener() {
		return channelFutureListener;
	}

	public void setChannelFutureListener(ChannelFutureListener channelFutureListener) {
		this.channelFutureListener = channelFutureListener;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	@Override
	public IEndPoint changeCoreComponent(CoreComponent newComponent) {
		// A null component changes nothing and no CoreComponentChangedEvent is sent.
		if(newComponent==null)
		{
			log.error("New component is null. Cannot be injected");
			return null;
		}

		// The two instanceof checks are independent, so a component implementing both interfaces
		// replaces both the transport and the router.
		if(newComponent instanceof ITransport)
		{
			// The old field is passed in before it is reassigned, so the old component is the one
			// detached.
			replaceComponent(transport, newComponent);

			transport = (ITransport)newComponent;
		}

		if(newComponent instanceof IRouter)
		{
			replaceComponent(router, newComponent);

			// router still holds the old component here, so its registrations are copied before
			// the field is reassigned.
			// A null map means nothing is registered, as in registerGroupProcessor.
			Map<IMessageGroup, IMessageGroupProcessor> registeredGroups = router.getRegisteredMessageGroups();
			// The old router's map is read before router is reassigned; each group is registered
			// on the new router with the processor stored for it.
			for(IMessageGroup key : registeredGroups == null ? Collections.<IMessageGroup>emptySet() : registeredGroups.keySet())
			{
				((IRouter)newComponent).registerProcessor(key, registeredGroups.get(key));
			}
			Map<IMessageGroup, IPreParsingHook> registeredPreParsingHooks = 
					router.getRegisteredPreParsingHooks();
			for(IMessageGroup key : registeredPreParsingHooks == null ? Collections.<IMessageGroup>emptySet() : registeredPreParsingHooks.keySet())
			{
				((IRouter)newComponent).registerPreParsingHook(key, registeredPreParsingHooks.get(key));
			}
			
			router = (IRouter)newComponent;
		}

		// Dispatched after the fields are swapped, so a listener calling back into this endpoint
		// sees the new component.
		CoreComponentChangedEvent c = new CoreComponentChangedEvent(this, newComponent);
		c.setEndpoint(this);	
		eventDispatcher.dispatchEvent(c);
		log.trace("Pipeline after changing component {}",channel.pipeline().toString());

		return this;
	}

	private void replaceComponent(CoreComponent oldComponent, CoreComponent newComponent) 
	{
		// Flushes queued writes while the old component's handlers are still in the pipeline,
		// before they are detached.
		channel.flush();
		log.trace("Replacing component {}  with {} for peer {}", 
				oldComponent.getClass() , newComponent.getClass(), getIdentifier());

		oldComponent.detach( channel.pipeline() );
		newComponent.attach( channel.pipeline() );
		// Linked to this endpoint only after it has attached to the pipeline.
		newComponent.setEndPoint(this);

	}

	@Override
	public void attachListener(IEndPointListener listener) {
		// Listeners live in the dispatcher, so endpoint events reach them through dispatchEvent.
		eventDispatcher.registerListener(listener);
	}

	@Override
	public void detachListener(IEndPointListener listener) {
		eventDispatcher.deregisterListener(listener);
	}

	public IEPEventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	@Inject
	public void setEventDispatcher(IEPEventDispatcher eventDispatcher) {
		this.eventDispatcher = eventDispatcher;
	}

	public void sendMessage(MessageWrapper message,boolean skipMessageClassHandlers)
	{
		if(skipMessageClassHandlers)
		{
			// Only when the skip flag is true is the message told to encode with false before
			// sending; otherwise it is sent unchanged.
			message.encodeMessage(false);
		}
		sendMessage(message,channelFutureListener);
	}

	public ResponseFuture request(MessageWrapper mw, ChannelFutureListener cfListener, long timeOut) throws Exception {
		checkEndPoint(mw);
		NettyMessageWrapper nettyMessageWrapper = new NettyMessageWrapper(mw);
		// The request is stored with the router before the write, so a pending entry already
		// exists when any response comes back.
		ResponseFuture responseFuture = router.storeRequest(nettyMessageWrapper, timeOut);
		ChannelPromise promise = new DefaultChannelPromise(channel);

		if (cfListener != null) {
			promise.addListener(cfListener);
		}

		promise.addListener(MessageEncodingException.FIRE_ROUTER_ENCODE_EXCEPTION_ON_FAILURE);

		controlledWriteAndFlush(nettyMessageWrapper,promise);

		return responseFuture;
	}

	@Override
	public ResponseFuture request(MessageWrapper mw, long timeOut) throws Exception {
		return request(mw, null, timeOut);
	}

	@Override
	public void reply(MessageWrapper original, MessageWrapper response) throws Exception {
		
		// The router builds the reply from the original, and send applies the endpoint check to
		// the result.
		MessageWrapper r = router.createReply(original, response);
		send(r);
	}
	
	@Override
	public void addHandler(NamedHandler namedHandler)
	{
		if( isHandlerPresent(namedHandler.getName()) )
		{
			log.trace("Replacing handler {} with  {} {}",
			channel.pipeline().get(namedHandler.getName()).getClass(),
			namedHandler.getName(),namedHandler.getClass());
			
			// replace keeps both the name and the pipeline position of the handler it swaps out.
			channel.pipeline().replace( namedHandler.getName() , namedHandler.getName() , namedHandler);
		} else
		{
			log.trace("Adding handler {} {}",namedHandler.getName(),namedHandler.getClass());
			channel.pipeline().addLast( namedHandler.getName() , namedHandler);
		}
	}
	
	@Override
	public void removeHandler(String name)
	{
		// Flushes pending writes before a handler they may still need to pass through is removed.
		channel.flush();
		if( isHandlerPresent(name) )
		{
			log.trace("Removing handler {} {}",name, channel.pipeline().get(name).getClass());
			channel.pipeline().remove(name);
		}
	}
	
	public boolean isHandlerPresent(String name)
	{
		return channel.pipeline().get(name)!=null;
	}

	@Override
	public <T> void setState(AttributeKey<T> key, T value) {
		// Attributes belong to the channel, so state persists as long as the channel does, even
		// when components are swapped.
		channel.attr(key).set(value);
	}

	@Override
	public <T> T getState(AttributeKey<T> key) {
		return channel.attr(key).get();
	}
}
