package almerix.lib.delivery.core.ssl;

import io.netty.buffer.ByteBufAllocator;

public interface SecureHandlerFactory
{
    SecureHandler create(ByteBufAllocator alloc);
}
