package almerix.lib.delivery.api;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this component is responsible for parsing the bytebufs and pouring them as
 * messagewrapper to the upper handler attached to the pipeline
 *
 */
public interface ITransport extends CoreComponent
{
	static final Logger log = LoggerFactory.getLogger( ITransport.class );

	@Override
	public default void attach( final ChannelPipeline pipeline )
	{
		// Transport handlers go before the marker. If the marker is missing, this only logs and
		// adds nothing.
		final ChannelHandler transportRouterBridge = pipeline.get( TransportRouterMarker.TRANSPORT_ROUTER_MARKER );
		if ( transportRouterBridge == null ) {
			log.error( "No {} handler in the pipeline. No action taken", TransportRouterMarker.TRANSPORT_ROUTER_MARKER );
			return;
		}
		// Kept in forward order because addBefore puts each handler directly ahead of the marker.
		// For [A,B]: A gives A,M; then B gives A,B,M.
		for ( final NamedHandler h : getDefaultHandlers() ) {
			log.trace( "Adding {} BEFORE {}", h.getName(), TransportRouterMarker.TRANSPORT_ROUTER_MARKER );
			pipeline.addBefore( TransportRouterMarker.TRANSPORT_ROUTER_MARKER, h.getName(), h );
		}
	}
}
