/*
 * Declares message group 2 with two JSON message classes sharing one ObjectMapper: a request with
 * id 0 and a response with id 1.
 */
package almerix.lib.delivery.module.streamregistry.messages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.messages.JSonBaseMessageClass;

public class StreamRegistryMessageGroup implements IMessageGroup {

    /**
     * Must stay above the two message class fields: initializers run in text order, so declaring
     * it below them would hand them a null mapper.
     */
    private ObjectMapper mapper = new ObjectMapper();
    private IMessageClass<?>[] all;

    public final JSonBaseMessageClass<StreamRegistryRequest> STREAMREGISTRY_REQUEST = new JSonBaseMessageClass<StreamRegistryRequest>(this,
            StreamRegistryRequest.class, (byte) 0, mapper);
    public final JSonBaseMessageClass<StreamRegistryResponse> STREAMREGISTRY_RESPONSE = new JSonBaseMessageClass<StreamRegistryResponse>(this,
            StreamRegistryResponse.class, (byte) 1, mapper);

    @Inject
    public StreamRegistryMessageGroup() {
        // The array order must match the id given to each class above, because classById indexes
        // this array by id.
        all = new IMessageClass<?>[]{
                STREAMREGISTRY_REQUEST,
                STREAMREGISTRY_RESPONSE
        };
    }

    @Override
    public List<IMessageClass<?>> allClasses() {
        return Arrays.asList(all);
    }

    @Override
    public IMessageClass<?> classById(byte id) {
        // Only 0 and 1 are valid here; any other byte, negative ones included, throws
        // ArrayIndexOutOfBoundsException.
        return all[id];
    }

    @Override
    public byte id() {
        return 2;
    }
}
