/*
 * Turns an incoming Netty HTTP request into auth content. Session data comes from the Cookie
 * header. Client id, ticket and scope come from the query string on GET, or from a non-multipart
 * form body on POST. An Upgrade header equal to "websocket" makes it build the websocket variant
 * and compute the handshake accept value first. The result is returned only when client id, cookie
 * and ticket are all present; otherwise it is empty.
 */
package almerix.lib.delivery.module.auth.messages.converter;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Singleton;

import almerix.lib.delivery.core.messages.INettyHttpRequestConverter;
import almerix.lib.delivery.module.auth.messages.beans.AuthContent;
import almerix.lib.delivery.module.auth.messages.beans.WSAuthContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AuthContentHttpRequestConverter implements INettyHttpRequestConverter<AuthContent> {

    private static final Logger log = LoggerFactory.getLogger(AuthContentHttpRequestConverter.class);

    /**
     * Header names and request field names that are read; the scope travels under the name
     * feedScope.
     */
    private final String COOKIE = "Cookie";
    private final String UPGRADE = "Upgrade";

    private final String FIELDNAME_TICKET = "ticket";
    private final String FIELDNAME_CLIENT_ID = "clientId";
    private final String FIELDNAME_SCOPE = "feedScope";

    /**
     * Callers of this direction get null rather than a request.
     */
    @Override
    public FullHttpRequest convert(AuthContent object) {
        return null;
    }

    /**
     * Returns the named form field's value only when it is a plain attribute. A missing field, a
     * file upload, or a failed read all give null, which later makes the conversion empty.
     */
    private String extractPostFieldData(HttpPostRequestDecoder decoder, String fieldName) {
        InterfaceHttpData data = decoder.getBodyHttpData(fieldName);
        if (data != null && data.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute) {
            try {
                return ((Attribute) data).getValue();
            } catch (IOException e) {
                log.error("Cannot read attribute {} from request.", fieldName);
                return null;
            }
        }

        return null;
    }

    @Override
    public Optional<AuthContent> convert(FullHttpRequest request) {
        AuthContent content = null;

        // The header is read twice so that a missing Upgrade header and any value other than
        // "websocket" both fall through to plain AuthContent.
        if(request.headers().get(UPGRADE) != null && request.headers().get(UPGRADE).equals("websocket"))
        {
            content = new WSAuthContent();
            initializeWSAuthContent(request, (WSAuthContent)content);
        }
        else
        {
            content = new AuthContent();
        }

        // Without a Cookie header, sessionData stays null, and the request can never convert.
        if (request.headers().get(COOKIE) != null) {
            content.setSessionData(request.headers().get(COOKIE).toString());
        }

        // Methods other than GET and POST read no fields, so clientId stays null and the result is
        // always empty.
        if (request.getMethod() == HttpMethod.GET) {
            QueryStringDecoder decoder = new QueryStringDecoder(request.getUri());
            Map<String, List<String>> parameters = decoder.parameters();
            List<String> param = parameters.get(FIELDNAME_CLIENT_ID);
            if (param != null) {
                // Only the first value of a repeated parameter is used; for example,
                // ?clientId=a&clientId=b gives "a".
                content.setClientId(param.get(0));
            }
            param = parameters.get(FIELDNAME_TICKET);
            if (param != null) {
                content.setTicket(param.get(0));
            }
            List<String> scope = parameters.get(FIELDNAME_SCOPE);
            // Scope is optional: it is set when present, but the final check ignores it.
            if (scope != null && !scope.isEmpty()) {
                content.setFeedScope(scope.get(0));
            }
        } else if (request.getMethod() == HttpMethod.POST) {
            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(request);
            // Multipart bodies are skipped, which leaves client id and ticket null, so they
            // convert to empty.
            if (!decoder.isMultipart()) {
                content.setClientId(extractPostFieldData(decoder, FIELDNAME_CLIENT_ID));
                content.setTicket(extractPostFieldData(decoder, FIELDNAME_TICKET));
                content.setFeedScope(extractPostFieldData(decoder, FIELDNAME_SCOPE));
            }
            // The field values are plain strings by now; destroy frees the decoded data and any
            // file a large body was kept in.
            decoder.destroy();

        }

        // All three must be non-null; empty strings still pass. For example, GET
        // ?clientId=c&ticket= with any cookie returns content whose ticket is "".
        if (content.getClientId() != null &&
                content.getSessionData() != null &&
                content.getTicket() != null) {
            return Optional.of(content);
        } else {
            log.trace("Cannot convert HTTP Request to AuthContent: {} - {} {} {}", content.getClass().getName(), content.getClientId(), content.getSessionData(), content.getTicket());
            return Optional.empty();
        }
    }

    private void initializeWSAuthContent(FullHttpRequest request, WSAuthContent content)
    {
        // Starts true and is cleared when the key header is absent, so a websocket request without
        // a key still yields WSAuthContent, but with no accept value.
        content.setWsUpgrade(true);
        CharSequence key = request.headers().get("Sec-WebSocket-Key");
        if(key == null)
        {
            content.setWsUpgrade(false);
            return;
        }
        // Sec-WebSocket-Accept is the base64 SHA-1 of the key plus the websocket GUID
        String acceptSeed = key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
        byte[] arr = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            arr = md.digest(acceptSeed.getBytes());
            content.setWebsocketAccept(Base64.getEncoder().encodeToString(arr));
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing SHA-1 is treated as fatal instead of degrading to plain AuthContent.
            throw new InternalError("SHA-1 is not supported on this platform - Outdated? Cannot support websocket then!");
        }
    }

}
