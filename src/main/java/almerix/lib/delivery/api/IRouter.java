package almerix.lib.delivery.api;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.util.concurrent.EventExecutor;

import java.util.List;
import java.util.Map;

import almerix.lib.delivery.api.exceptions.GroupProcessorException;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IMessageGroupProcessor;
import almerix.lib.delivery.api.messages.IPreParsingHook;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.tasks.ResponseFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IRouter extends CoreComponent
{
	static final Logger log = LoggerFactory.getLogger( IRouter.class );

	public IRouter registerProcessor( IMessageGroup group, IMessageGroupProcessor processor );

	/**
	 * Store & propogate the hook within the ChannelPipeline of the
	 * corresponding endpoint that's registering the hook.</br>
	 * <b>!caution! this hook may take effect on different
	 * {@link IMessageGroupProcessor} as different <i>msg-msggroup-msgproc</i>
	 * trios reuiqred a context switch) which is LEGAL however ensure that
	 * distinct message groups does not share same class names</b>
	 * 
	 * @param messageGroup
	 *            {@link IMessageGroup} that this hook is applicable for
	 * @param preParsingHook
	 *            {@link IPreParsingHook} unique with its
	 *            {@link MetaInformationCode} code
	 * @return if a hook with that std code exists it will wipe
	 *         that with this hook
	 */
	IRouter registerPreParsingHook( IMessageGroup messageGroup, IPreParsingHook preParsingHook );

	/**
	 * @param groupId
	 *            id of the message group of the pre parsing hook
	 */
	IRouter deregisterPreParsingHook( byte groupId );

	Map<IMessageGroup, IMessageGroupProcessor> getRegisteredMessageGroups();

	/**
	 * @return preparsing hooks which are registered for the overall server/client that's holding this router
	 */
	Map<IMessageGroup, IPreParsingHook> getRegisteredPreParsingHooks();

	@Override
	public default void attach( ChannelPipeline pipeline )
	{
		// Router handlers are inserted after the marker and transport handlers before it. The
		// marker must already be in the pipeline.
		final ChannelHandler transportRouterMarker = pipeline.get( TransportRouterMarker.TRANSPORT_ROUTER_MARKER );
		// A missing marker is only logged. Attach then returns with no router handlers installed
		// and no exception.
		if ( transportRouterMarker == null ) {
			log.error( "No {} in the pipeline. No action taken", TransportRouterMarker.TRANSPORT_ROUTER_MARKER );
			return;
		}
		final List<NamedHandler> routerHandlers = getDefaultHandlers();
		// Runs in reverse because addAfter always inserts right after the marker. For [A,B,C]:
		// adding C gives M,C; then B gives M,B,C; then A gives M,A,B,C, which keeps list order.
		for ( int i = routerHandlers.size() - 1; i >= 0; i-- ) {
			final NamedHandler h = routerHandlers.get( i );
			log.trace( "Adding {} {} AFTER {}", h.getName(), h.getClass(), TransportRouterMarker.TRANSPORT_ROUTER_MARKER );
			pipeline.addAfter( TransportRouterMarker.TRANSPORT_ROUTER_MARKER, h.getName(), h );
		}
	}

	public default void dispatchMessage( final MessageWrapper msgWrapper, final IMessageGroupProcessor groupProcessor ) throws Exception
	{

		// The endpoint is set on the message before the null check, so the processor can reply
		// through it.
		msgWrapper.setEndpoint( getEndPoint() );
		// A message with no processor is logged and dropped. The caller gets no exception and
		// cannot tell it was not handled.
		if ( groupProcessor == null ) {
			log.error( "No GroupProcessor for Group {} , Class {} , Endpoint {}", msgWrapper.getMessageGroup().getClass(), msgWrapper.getMessageClass(), getEndPoint().getIdentifier() );
			return;
		} else {
			try {
				groupProcessor.process( msgWrapper );
			} catch ( Exception ex ) {
				// Any processor failure is rethrown as GroupProcessorException carrying the
				// message, so handlers further down can see which message failed.
				final GroupProcessorException gpx = new GroupProcessorException( ex );
				gpx.setPayLoad( msgWrapper );
				throw gpx;
			}
		}
	}

	/**
	 * The timeout is in milliseconds. The returned ResponseFuture tracks the reply until
	 * clearRequest removes it.
	 */
	public ResponseFuture storeRequest( MessageWrapper msgWrapper, long timeoutInMillis ) throws Exception;

	public ResponseFuture clearRequest( String requestID );

	/**
	 * rejects the awaiting requests for this router
	 * 
	 * @param stopTime
	 *            - the stop time (in millis since the epoch) whose requests are rejected,
	 *            with those of every stop time already past
	 * @param runNewTask
	 *            - if true, then schedules the timeout check of the next stop time
	 */
	public void rejectTimeoutRequests( final long stopTime, final boolean runNewTask );

	/**
	 * Creates a {@link MessageWrapper} as the reply to the request, the msg
	 * would be the reply
	 * 
	 * @param request
	 *            - request data
	 * @param msg
	 *            - actual reply msg value
	 * @return - the final msgwrapper as the reply of the request
	 * @throws Exception
	 */
	public MessageWrapper createReply( final MessageWrapper request, final MessageWrapper msg ) throws Exception;

	public EventExecutor executor();
}
