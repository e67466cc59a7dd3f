/*
 * Describes HTTP responses as a message class whose instances are Netty FullHttpResponse objects,
 * identified by a group and a one-byte id. ObscureMessageGroup creates it with id 1 and passes
 * itself as the group, so group() and id() lead back to it through that group's classById.
 */
package almerix.lib.delivery.core.http.messages;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.http.FullHttpResponse;

import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IPipelineConstructor;

public class HttpResponseMessageClass implements IMessageClass<FullHttpResponse>
{
    private IMessageGroup messageGroup;
    private byte classId;

    public HttpResponseMessageClass(IMessageGroup messageGroup, byte classId) {
        this.messageGroup = messageGroup;
        this.classId = classId;
    }

    @Override
    public byte id() {
        return classId;
    }

    @Override
    public IMessageGroup group() {
        return messageGroup;
    }

    @Override
    public Class<FullHttpResponse> instanceClass() {
        return FullHttpResponse.class;
    }

    @Override
    public IPipelineConstructor constructor() {
        // A fresh anonymous constructor is returned on every call; both lists come from
        // Arrays.asList() with no arguments, so they are empty and fixed-size, and the channel
        // argument is never used.
        return new IPipelineConstructor() {

            @Override
            public List<ChannelHandler> outboundHandlers(Channel c) {
                return Arrays.asList();
            }

            @Override
            public List<ChannelHandler> inboundHandlers(Channel c) {
                return Arrays.asList();
            }
        };
    }
}
