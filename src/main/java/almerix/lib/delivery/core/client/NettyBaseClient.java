/*
 * Base for a single-connection Netty client that acts as its own channel initializer.
 * connectNettyClient bootstraps an NIO channel to the configured host and port on a one-thread
 * event loop group and waits for the connect to finish. disconnectNettyClient closes the channel
 * and shuts the group down. Subclasses either rely on the default listener added in initChannel or
 * override it.
 */
package almerix.lib.delivery.core.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;

import almerix.lib.delivery.api.ClientConfig;
import almerix.lib.delivery.core.ssl.SecureHandlerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NettyBaseClient extends ChannelInitializer<SocketChannel>{

	private static Logger log = LoggerFactory.getLogger(NettyBaseClient.class);
	
	protected ClientConfig clientConfig;
	private ChannelHandler defaultChannelListener;
	protected SocketChannel socketChannel;
	protected EventLoopGroup workerGroup;
	private Channel upstreamChannel;

	public NettyBaseClient(ClientConfig clientConfig){
		this.clientConfig = clientConfig;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline channelPipeline = ch.pipeline();
		socketChannel = ch;
		// With no listener set, the channel is closed as soon as it is initialised.
		if(defaultChannelListener==null){
			log.error("No default channelHandler to add. Closing Channel");
			ch.close();
		}else{
			channelPipeline.addLast(defaultChannelListener);
			log.info("Added Channel listener {}", defaultChannelListener.getClass());
		}
	}

	protected void connectNettyClient() throws InterruptedException {
		// A group left shut down by an earlier disconnect or failed connect is replaced, so the
		// client can connect again.
		if(workerGroup == null || workerGroup.isShutdown() || workerGroup.isShuttingDown()) {
			workerGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("delivery-client-nioEventLoopGroup"));
		}
		Bootstrap clientBootStrap = new Bootstrap();
		// The unresolved host and port are stored as a channel attribute under
		// SecureHandlerFactory.PEER_ADDRESS; passing this as the handler makes initChannel run for
		// the new channel.
		clientBootStrap
			.group(workerGroup)
			.channel(NioSocketChannel.class)
			.option(ChannelOption.SO_KEEPALIVE, true)
			.attr(SecureHandlerFactory.PEER_ADDRESS, InetSocketAddress.createUnresolved(clientConfig.getHost(), clientConfig.getPort()))
			.handler(this);
		ChannelFuture channelFuture = clientBootStrap.connect(clientConfig.getHost(), clientConfig.getPort()); 
		
		upstreamChannel = channelFuture.channel(); // need this to close childChannel later.
		
		// Blocks until the connect attempt ends and rethrows its failure to the caller.
		channelFuture.sync();
	}

	protected void shutDownWorkerGroup() {
		if (workerGroup != null) {
			try{
				workerGroup.shutdownGracefully();
			}catch(Exception e){
				log.error("Exception while shutting down client worker group", e);
			}
		}
	}

	protected void disconnectNettyClient() throws InterruptedException{
		// remoteAddress is null until the channel is connected, so this branch is skipped when no
		// connection was made.
		if (socketChannel != null && socketChannel.remoteAddress() != null){
			log.debug("Closing NettyClient connected to {}:{}", socketChannel.remoteAddress().getHostString(), socketChannel.remoteAddress().getPort());
			socketChannel.flush();
			// Pending writes are flushed, and both disconnect and close are awaited; the upstream
			// close and group shutdown below are not awaited.
			socketChannel.disconnect().sync();
			socketChannel.close().sync();
		}
		if (upstreamChannel != null) {
			upstreamChannel.close();
		}

		shutDownWorkerGroup();
	}
	
	public ClientConfig getClientConfig() {
		return clientConfig;
	}

	public ChannelHandler getDefaultChannelListener() {
		return defaultChannelListener;
	}

	public void setDefaultChannelListener(ChannelHandler defaultChannelListener) {
		this.defaultChannelListener = defaultChannelListener;
	}
}
