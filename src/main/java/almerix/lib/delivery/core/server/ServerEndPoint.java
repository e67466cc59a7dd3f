/*
 * A server-side endpoint built by EndPointFactory through assisted injection. It adds an id drawn
 * from one counter shared across the JVM, and a private key/value map for per-connection data.
 */
package almerix.lib.delivery.core.server;

import com.google.inject.assistedinject.Assisted;

import io.netty.channel.socket.SocketChannel;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import almerix.lib.delivery.api.IRouter;
import almerix.lib.delivery.api.ITransport;
import almerix.lib.delivery.core.EndPoint;

public class ServerEndPoint extends EndPoint {

	/**
	 * Static, so ids are unique across all ServerEndPoint instances in the class loader. The first
	 * id is 1.
	 */
	private static long autoId = 0;
	private long id = increment();
	/**
	 * setData overwrites an existing key, and getData returns null for a key never set.
	 */
	private Map<String, Object> serviceData = new HashMap<String, Object>();
	
	@Inject
	public ServerEndPoint(@Assisted SocketChannel channel, @Assisted IRouter router, @Assisted ITransport transport){
		super(channel, router, transport);
	}


	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * Class-level synchronization gives endpoints constructed concurrently distinct ids.
	 */
	private static synchronized long increment() {
		return ++autoId;
	}


	public Object getData(String key) {
		return this.serviceData.get(key);
	}


	public void setData(String key, Object value) {
		this.serviceData.put(key, value);
	}
	
	
	

}
