/*
 * Describes HTTP requests as a message class whose instances are Netty FullHttpRequest objects,
 * identified by a group and a one-byte id. ObscureMessageGroup creates it with id 0 and passes
 * itself as the group, so group() and id() lead back to it through that group's classById.
 */
package almerix.lib.delivery.core.http.messages;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.http.FullHttpRequest;

import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.IPipelineConstructor;

public class HttpRequestMessageClass implements IMessageClass<FullHttpRequest>
{
    private IMessageGroup messageGroup;
    private byte classId;

    public HttpRequestMessageClass(IMessageGroup messageGroup, byte id) {
        this.messageGroup = messageGroup;
        this.classId = id;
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
    public Class<FullHttpRequest> instanceClass() {
        return FullHttpRequest.class;
    }

    @Override
    public IPipelineConstructor constructor() {
        // A new anonymous constructor is built on each call; Arrays.asList() with no arguments
        // gives empty fixed-size lists, so this class adds no handlers in either direction and
        // ignores the channel.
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
