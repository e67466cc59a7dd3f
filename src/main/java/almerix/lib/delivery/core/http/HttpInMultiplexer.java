package almerix.lib.delivery.core.http;

import com.google.inject.Inject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.List;
import java.util.Map;

import almerix.lib.delivery.api.MetaInformationCode;
import almerix.lib.delivery.api.NamedHandler;
import almerix.lib.delivery.api.messages.IMessageClass;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.NettyMessageWrapper;
import almerix.lib.delivery.core.http.messages.HttpRequestMessageClass;
import almerix.lib.delivery.core.http.messages.ObscureMessageGroup;
import almerix.lib.delivery.core.tcp.BaseInMultiplexer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Goes through HTTP message flow and identifies Message class information of each request.
 * 
 * The InMultiplexer expect following fields to be associated either with the HttpHeaders or as part of the QueryString.
 * Headers are checked first, the query string is used when the headers do not carry the information.
 * 
 * If neither the headers nor the query string have the appropriate data we set a failover message class
 * ({@link HttpRequestMessageClass}).
 * 
 * <ul>
 * <li> MESSAGE_GROUP - id of the message group
 * <li> MESSAGE_CLASS - id of the message class within the group
 * <li> Meta informations that is set as a part of the request
 * </ul>
 * 
 * We do not remove any headers or the query string from the request.
 * 
 * ================================================================
 * 
 * Meta fields are set with the prefix X-META- followed by the byte code of the meta information, for example
 * 
 * X-META-0=19900101
 * X-META-1=111122
 * X-META-2=333344444
 * 
 * The code is mapped to a {@link MetaInformationCode}. Meta fields in the query string are only read when the
 * headers do not contain any.
 */
public class HttpInMultiplexer extends BaseInMultiplexer implements NamedHandler {

  /**
   * Used both as a header name and as a query parameter name, and written back on responses by
   * HttpOutMultiplexer.
   */
  public static final String MESSAGE_GROUP = "MessageGroup";

  public static final String MESSAGE_CLASS = "MessageClass";

  final private static Logger log = LoggerFactory.getLogger(HttpInMultiplexer.class);

  @Inject
  ObscureMessageGroup obscureMessageGroup;

  private Map<Byte, MetaInformationCode> codeMap;

  /**
   * expect requests to be of type HttpRequest.
   */
  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    NettyMessageWrapper wrappedMsg = new NettyMessageWrapper(msg, null);
    // Expects an HttpRequest; any other message type fails this cast.
    HttpRequest request = (HttpRequest) wrappedMsg.msg();

    String groupInfo = request.headers().get(MESSAGE_GROUP);
    String classInfo = request.headers().get(MESSAGE_CLASS);

    boolean hasCompleteMessageGroupAndClassInformation = false;

    QueryStringDecoder decoder = new QueryStringDecoder(request.getUri());
    // The query string is consulted only when either header is missing. Both ids are then taken
    // from it, using the first value of each parameter. If either parameter is absent, the header
    // values are kept and the fallback class applies.
    if (groupInfo == null || classInfo == null) {
      List<String> messageGroupList = decoder.parameters().get(MESSAGE_GROUP);
      List<String> messageClassList = decoder.parameters().get(MESSAGE_CLASS);
      if (messageGroupList == null || messageGroupList.isEmpty() || messageClassList == null
          || messageClassList.isEmpty()) {
      }
      else {
        groupInfo = messageGroupList.get(0);
        classInfo = messageClassList.get(0);
      }
    }

    if (groupInfo != null && classInfo != null) {
      // Ids must be decimal numbers from -128 to 127. A value such as "200" or "abc" throws
      // NumberFormatException, so the request never reaches the fallback below.
      Byte groupByte = new Byte(groupInfo);
      Byte classByte = new Byte(classInfo);

      // An unknown group id or class id leaves the flag false, which leads to the fallback class.
      IMessageGroup messageGroup = getGroupFromByte(groupByte);
      if (messageGroup != null) {

        IMessageClass<?> messageClass = messageGroup.classById(classByte);
        if (messageClass != null) {
          wrappedMsg.setMessageClass(messageClass);
          hasCompleteMessageGroupAndClassInformation = true;
        }
      }
    }

    if (!hasCompleteMessageGroupAndClassInformation) {
      // Fallback for requests without usable group and class ids.
      wrappedMsg.setMessageClass(obscureMessageGroup.getInstanceOf(HttpRequestMessageClass.class));
    }

    // Meta information is parsed whichever message class was chosen.
    parseMetaInformation(wrappedMsg, request);
    ctx.fireChannelRead(wrappedMsg);
  }

  /**
   * Setter injection fills codeMap, which parseMetaInformation relies on.
   */
  @Inject
  private void setMetaInformationCode(Map<Byte, MetaInformationCode> codeMap) {
    this.codeMap = codeMap;
  }

  private void parseMetaInformation(NettyMessageWrapper wrappedMsg, HttpRequest request) {
    HttpHeaders headers = request.headers();
    headers.forEach(header -> {
      String headerName = header.getKey().toString();
      String headerValue = header.getValue().toString();
      if (headerName.startsWith(Const.META_INFO_HEADER_PREFIX)) {
        // For example, "X-META-2" gives code 2. A suffix that is not a byte throws
        // NumberFormatException, and a code missing from codeMap yields a null key.
        byte code = Byte.parseByte(headerName.substring(Const.META_INFO_HEADER_PREFIX.length()));
        wrappedMsg.addMetaInformation(codeMap.get(code), headerValue);
      }
    });

    // Query parameters are read only when no header produced meta information, so headers and
    // query string are never mixed.
    if (!wrappedMsg.hasMetaInformation()) {
      QueryStringDecoder decoder = new QueryStringDecoder(request.getUri());
      Map<String, List<String>> parameters = decoder.parameters();
      parameters.forEach((queryKey, queryValues) -> {
        if (queryKey.startsWith(Const.META_INFO_HEADER_PREFIX)) {
          byte code = Byte.parseByte(queryKey.substring(Const.META_INFO_HEADER_PREFIX.length()));
          // Only the first value of a repeated parameter is used.
          wrappedMsg.addMetaInformation(codeMap.get(code), queryValues.get(0));
        }
      });
    }
  }

  @Override
  public String getName() {
    return "HTTP_INMULTIPLEXER";
  }
}
