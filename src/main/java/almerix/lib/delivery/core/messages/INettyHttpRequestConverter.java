/*
 * Two-way mapping between full HTTP requests and values, where parsing may yield nothing.
 */
package almerix.lib.delivery.core.messages;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.Optional;

public interface INettyHttpRequestConverter<T>
{
	Optional<T> convert(FullHttpRequest httpRequest);
	FullHttpRequest convert(T value);
}
