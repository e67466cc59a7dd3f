/*
 * Holds shared numeric limits, a charset name, a system property key and the string names under
 * which handlers are registered in a Netty channel pipeline. The handler names act as pipeline
 * keys: EndPoint.addHandler replaces any handler already registered under the same name, and
 * removeHandler finds one by name. Netty rejects a duplicate name on addLast, so each name must
 * stay unique within one pipeline.
 */
package almerix.lib.delivery.core;

/**
 * This class represents all the constant used across the Transport and Router
 * components of this package.
 * Most of the fields here represents names of different handler that are added to netty pipeline.
 */
public class Constants {

    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, the upper bound for one frame including its length field.
     */
    public static final int MAX_FRAME_LENGTH = 3 * 1024 * 1024;
    public static final int LENGTH_FIELD_LENGTH = 4;
    /**
     * Derived from the frame limit so that an HTTP message plus its length prefix still fits one
     * frame: 3,145,728 - 4 = 3,145,724 bytes.
     */
    public static final int HTTP_MESSAGE_MAX_LENGTH = MAX_FRAME_LENGTH - LENGTH_FIELD_LENGTH;
    public static final String DEFAULT_CHARSET = "UTF-8";
    public static final int MAX_META_LENGTH = 255;

    /**
     * Only the property key is defined here; reading the property and choosing a fallback happen
     * elsewhere.
     */
    public static final String SYSTEM_PROPERTY_APPLICATION_ENVIRONMENT =
            "almerix.lib.delivery.environment";

    public static final int MESSAGE_TYPE_FIELD_LENGTH = 2;

    //--Codecs for Router
    public static final String DECODE_STATUS_NOTIFIER = "DECODE_STATUS_NOTIFIER";
    public static final String ENCODE_STATUS_NOTIFIER = "ENCODE_STATUS_NOTIFIER";
    public static final String DECODE_MESSAGE_DAM = "DECODE_MESSAGE_DAM";
    public static final String ENCODE_MESSAGE_DAM = "ENCODE_MESSAGE_DAM";

    //--EndPoint monitors
    public static final String SERVER_ENDPOINT_MONITOR = "SERVER_ENDPOINT_MONITOR";
    public static final String CLIENT_ENDPOINT_MONITOR = "CLIENT_ENDPOINT_MONITOR";

    //--Tcp Transport
    public static final String INMULTIPLEXER = "INMULTIPLEXER";
    public static final String OUTMULTIPLEXER = "OUTMULTIPLEXER";
    public static final String TRANSPORT_DETECTOR = "TRANSPORT_DETECTOR";
    public static final String LENGTH_DECODER = "LENGTH_DECODER";
    public static final String LENGTH_ENCODER = "LENGTH_ENCODER";
    public static final String DATA_FLUSHER = "DATA_FLUSHER";

    //--Http-Websocket Transport
    public static final String HTTP_INMULTIPLEXER = "HTTP_INMULTIPLEXER";
    public static final String HTTP_OUTMULTIPLEXER = "HTTP_OUTMULTIPLEXER";
    public static final String WEBSOCKET_INMULTIPLEXER = "WEBSOCKET_INMULTIPLEXER";

    public static final String TRANSPORT_HTTP_OBJECT_AGGREGATOR = "TRANSPORT_HTTP_OBJECT_AGGREGATOR";
    public static final String TRANSPORT_HTTP_REQUEST_DECODER = "TRANSPORT_HTTP_REQUEST_DECODER";
    public static final String TRANSPORT_HTTP_RESPONSE_ENCODER = "TRANSPORT_HTTP_RESPONSE_ENCODER";
    public static final String TRANSPORT_WEBSOCKET_ENCODER = "TRANSPORT_WEBSOCKET_ENCODER";
    public static final String TRANSPORT_WEBSOCKET_DECODER = "TRANSPORT_WEBSOCKET_DECODER";
    public static final String TRANSPORT_WEBSOCKET_AGGREGATOR = "TRANSPORT_WEBSOCKET_AGGREGATOR";
    public static final String BYTEBUF_TO_WESOCKET_FRAME_ENCODER_DECODER =
            "BYTEBUF_TO_WESOCKET_FRAME_ENCODER_DECODER";

    //-- Security OPERATION
    public static final String SECURE_HANDLER = "SECURE_HANDLER";

    //--helpers
    public static final String MESSAGE_ID = "MessageId";
    public static final String STREAM_NAME = "StreamName";

    //--ExceptionHandler
    public static final String DELIVERY_EXCEPTION_HANDLER = "DELIVERY_EXCEPTION_HANDLER";

    //--Shared Exception Notifier
    public static final String TRANSPORT_EXCEPTION_NOTIFIER = "TRANSPORT_EXCEPTION_NOTIFIER";

}
