/*
 * Wraps Netty bootstrap. startNettyServer creates boss and worker NIO loop groups and a fresh
 * channel group, registers this initializer as the child handler and binds the configured port.
 * stopNettyServer closes all tracked channels and then shuts both loop groups down. The base
 * initChannel puts one shared default handler on every pipeline, and subclasses may replace that
 * step. A system property picks one event loop per group or Netty's default count.
 */
package almerix.lib.delivery.core.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.GlobalEventExecutor;

import almerix.lib.delivery.api.ServerConfig;
import almerix.lib.delivery.core.UnSharableHandlerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server passes itself to childHandler, so initChannel runs once for each accepted socket.
 */
public abstract class NettyBaseServer extends ChannelInitializer<SocketChannel>{

	private static final String USE_MULTI_EVENTLOOP = "delivery.multiEventLoop";
	private static Logger log = LoggerFactory.getLogger(NettyBaseServer.class);
	protected ServerConfig config;
	protected DefaultChannelGroup channelGroup;
	protected EventLoopGroup bossGroup;
	protected EventLoopGroup workerGroup;
	private ChannelHandler defaultChannelListener;

	/**
	 * Creates a new instance of this class
	 * 
	 * @param configuration
	 */
	public NettyBaseServer(ServerConfig configuration) {
		this.config = configuration;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * io.netty.channel.ChannelInitializer#initChannel(io.netty.channel.Channel)
	 * 
	 * This method would add the basic listeners/handlers called when a new
	 * channel is created.
	 */
	@Override
	protected void initChannel(SocketChannel ch) throws Exception {

		ChannelPipeline channelPipeline = ch.pipeline();

		log.info("New connection for {} {}", ch.remoteAddress().getHostString(), ch.remoteAddress().getPort());

		// With no listener set, the connection is closed at once rather than left without a
		// handler.
		if (defaultChannelListener == null) {
			log.error("No default channelHandler to add. Closing Channel");
			ch.close();
		} else {
			channelPipeline.addLast(defaultChannelListener);
			log.info("Added Channel listener {}", defaultChannelListener.getClass());
			channelGroup.add(ch);
			log.info("Number of active connections {}", channelGroup.size());
		}

	}

	/**
	 * Start the server
	 * 
	 * @throws InterruptedException
	 */
	protected void startNettyServer() throws InterruptedException {
		// Check if already running, with or without connected EndPoints
		if (channelGroup != null && !bossGroup.isShuttingDown()) {
			log.warn("Server already started. Restarting");
			// Stopping first releases the old port and loop groups before new ones are created.
			// The isShuttingDown check skips this step once a stop has already begun.
			stopNettyServer();
		}
		log.info("Starting Server on port {}", config.getPort());
		ServerBootstrap serverBootStrap = new ServerBootstrap();
		
		// setup if multiEventLoop is enabled
		boolean multiEventLoop = Boolean.parseBoolean(System.getProperty(USE_MULTI_EVENTLOOP, "False"));
		// One event loop per group unless the property is set to true.
		int numLoops = 1;
		if (multiEventLoop) {
			numLoops = 0; // Default is 2*CORES
			log.info("MultiEventLoop is enabled. You can disable it by setting -D{}=false", USE_MULTI_EVENTLOOP);
		} else {
			log.info("MultiEventLoop is disabled. You can enable it by setting -D{}=true", USE_MULTI_EVENTLOOP);
		}

		bossGroup = new NioEventLoopGroup(numLoops, new DefaultThreadFactory("delivery-server-boss-nioEventLoopGroup"));
		workerGroup = new NioEventLoopGroup(numLoops,
				new DefaultThreadFactory("delivery-server-worker-nioEventLoopGroup"));
		// A new group is made on each start, so channels from an earlier run are not counted or
		// closed again.
		channelGroup = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
		// SO_BACKLOG limits the queue of pending accepts to 128, and SO_KEEPALIVE is set on each
		// accepted socket, not on the listening one.
		serverBootStrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(this)
				.option(ChannelOption.SO_BACKLOG, 128).childOption(ChannelOption.SO_KEEPALIVE, true);

		// sync blocks until the bind completes and rethrows its failure, for example a port
		// already in use.
		serverBootStrap.bind(config.getPort()).sync();

	}

	protected void stopNettyServer() throws InterruptedException {
		log.info("Stopping server");
		// The group is null only if the server was never started.
		if(channelGroup==null) {
			log.warn("Channel Group is nulll. Not attempting to close");
		} else {
			// Client channels are closed first, then the boss group stops accepting, then the
			// worker group stops. Each step waits for the previous one.
			channelGroup.close().sync();
			bossGroup.shutdownGracefully().sync();
			workerGroup.shutdownGracefully().sync();
		}
	}

	protected void restartServer() throws InterruptedException {
		log.info("Restarting Server");
		// Disconnect existing clients.
		stopNettyServer();
		startNettyServer();
	}

	/**
	 * @return the config
	 */
	public ServerConfig getConfig() {
		return config;
	}

	/**
	 * @return the channelGroup
	 */
	public DefaultChannelGroup getChannelGroup() {
		return channelGroup;
	}

	public ChannelHandler getDefaultChannelListener() {
		return defaultChannelListener;
	}

	public void setDefaultChannelListener(ChannelHandler defaultChannelListener) throws UnSharableHandlerException {
		
		// Netty's Sharable is @Inherited, so a subclass of a sharable handler passes this check
		// too.
		ChannelHandler.Sharable ann = defaultChannelListener.getClass().getAnnotation(ChannelHandler.Sharable.class);
		if(ann==null) {
			// The check happens before assignment, so a rejected handler leaves the previous
			// listener in place.
			throw new UnSharableHandlerException();
		}
		this.defaultChannelListener = defaultChannelListener;
	}

}
