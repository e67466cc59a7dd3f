/*
 * Message group with id 5 that holds the five auth message classes and resolves a class from its
 * byte id. The constructor gives each class a fixed id. The three JSON classes share one Jackson
 * mapper, STRING needs neither, and HTTP_AUTH_CONTENT uses the injected request converter instead.
 * classById indexes an array that is ordered so each class sits at the slot equal to its id.
 */
package almerix.lib.delivery.module.auth.messages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;

import javax.inject.Singleton;

import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.messages.HttpRequestConverterMessageClass;
import almerix.lib.delivery.core.messages.JSonBaseMessageClass;
import almerix.lib.delivery.core.messages.StringMessageClass;
import almerix.lib.delivery.module.auth.messages.beans.AuthContent;
import almerix.lib.delivery.module.auth.messages.beans.GeneralResponse;
import almerix.lib.delivery.module.auth.messages.beans.TicketRenew;
import almerix.lib.delivery.module.auth.messages.converter.AuthContentHttpRequestConverter;

@Singleton
public class AuthGroup implements IMessageGroup
{
    public final StringMessageClass STRING;
    public final JSonBaseMessageClass<TicketRenew> TICKET_RENEW;
    public final JSonBaseMessageClass<AuthContent> TCP_AUTH_CONTENT;
    public final HttpRequestConverterMessageClass<AuthContent> HTTP_AUTH_CONTENT;
    public final JSonBaseMessageClass<GeneralResponse> GENERAL_RESPONSE;
    /**
     * Field initialisers run before the constructor body, so the mapper already exists when the
     * JSON classes are built with it.
     */
    private ObjectMapper mapper = new ObjectMapper();

    private IMessageClass<?>[] all;

    @Inject
    public AuthGroup(AuthContentHttpRequestConverter authContentConverter)
    {

        STRING = new StringMessageClass(this,(byte)4);
        TICKET_RENEW = new JSonBaseMessageClass<>(this, TicketRenew.class, (byte) 3, mapper);
        TCP_AUTH_CONTENT = new JSonBaseMessageClass<>(this, AuthContent.class, (byte) 2, mapper);
        HTTP_AUTH_CONTENT = new HttpRequestConverterMessageClass<>(this, AuthContent.class, (byte) 1, authContentConverter);
        GENERAL_RESPONSE = new JSonBaseMessageClass<>(this, GeneralResponse.class, (byte)0,mapper);



        // The order must match the ids given above (GENERAL_RESPONSE 0, HTTP_AUTH_CONTENT 1,
        // TCP_AUTH_CONTENT 2, TICKET_RENEW 3, STRING 4), because classById uses the id directly as
        // the array index.
        all = new IMessageClass<?>[]{
                GENERAL_RESPONSE,
                HTTP_AUTH_CONTENT,
                TCP_AUTH_CONTENT,
                TICKET_RENEW,
                STRING};
    }

    @Override
    public List<IMessageClass<?>> allClasses()
    {
        // Arrays.asList gives a fixed-size view over the array, so adding or removing elements
        // throws.
        return Arrays.asList(all);
    }

    @Override
    public IMessageClass<?> classById(byte id)
    {
        // There is no range check: an id outside 0..4, including any negative byte, throws
        // ArrayIndexOutOfBoundsException. For example, id 2 returns TCP_AUTH_CONTENT.
        return all[id];
    }

    @Override
    public byte id()
    {
        return 5;
    }

}
