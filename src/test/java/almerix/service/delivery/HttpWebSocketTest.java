/*
 * Starts one relay on a free port with a 1000 ms auth timeout and feed user alice, then drives it
 * with raw HTTP over sockets. exchange writes a request and reads one reply head plus a
 * Content-Length body, and Response.header pulls header values from that head. After an upgrade
 * reply, WsPeer runs Netty WebSocket codecs and the project's multiplexers in an EmbeddedChannel
 * and pumps bytes between it and the socket. Two tests use an EmbeddedChannel alone, without the
 * relay.
 */
package almerix.service.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.multipart.DiskAttribute;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocket13FrameDecoder;
import io.netty.handler.codec.http.websocketx.WebSocket13FrameEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.CommonDependencies;
import almerix.lib.delivery.core.keepalive.KeepAliveMessageGroup;
import almerix.lib.delivery.core.tcp.InMultiplexer;
import almerix.lib.delivery.core.tcp.OutMultiplexer;
import almerix.lib.delivery.core.websocket.ByteBufToWebSocketFrameEncoderDecoder;
import almerix.lib.delivery.module.auth.messages.AuthGroup;
import almerix.lib.delivery.module.auth.messages.beans.GeneralResponse;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryMessageGroup;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryRequest;
import almerix.lib.delivery.module.streamregistry.messages.StreamRegistryResponse;
import almerix.lib.streamfinder.SessionTicket;

/** HTTP and WebSocket clients on the relay's plain port, beside TCP. */
class HttpWebSocketTest {

	static int port;
	static Injector relay;
	static final ObjectMapper mapper = new ObjectMapper();
	/** The target of auth requests: the ids of AuthGroup.HTTP_AUTH_CONTENT. */
	static final String AUTH = "/?MessageGroup=5&MessageClass=1";

	@BeforeAll
	static void startRelay() throws Exception {
		port = RelayFixture.freePort();
		DeliveryConfig config = RelayFixture.shippedConfig("relay-http", port);
		config.getAuthServiceConfig().setAuthMsgTimeout(1000);
		relay = RelayFixture.start(config);
		RelayFixture.feedUser("alice", "6:prices");
	}

	@AfterAll
	static void stopRelay() {
		RelayFixture.stop(relay);
	}

	@Test
	void httpGetAndFormPostAuthenticateAndAMissingTicketTimesOut() throws Exception {
		SessionTicket login = RelayFixture.login("alice", "h-get");
		try (Socket s = connect()) {
			// GET carries the client id and ticket in the query and the cookie in a header; the
			// POST case sends the same fields as a form body.
			assertAuthResponse(exchange(s, "GET", AUTH + "&" + fields("h-get", login.getTicket()), null, "Cookie: " + login.getCookie()), 0);
		}
		login = RelayFixture.login("alice", "h-post");
		try (Socket s = connect()) {
			assertAuthResponse(exchange(s, "POST", AUTH, fields("h-post", login.getTicket()), "Cookie: " + login.getCookie()), 0);
		}
		try (Socket s = connect()) {
			long start = System.currentTimeMillis();
			// There is no ticket field, so the relay waits out authMsgTimeout (1000 ms) before
			// refusing. The answer must take at least 900 ms, then carry status 1 and be followed
			// by a close.
			Response r = exchange(s, "GET", AUTH + "&clientId=h-none&feedScope=feed", null, "Cookie: " + login.getCookie());
			assertTrue(System.currentTimeMillis() - start >= 900, "answered before authMsgTimeout");
			assertAuthResponse(r, 1);
			// read() returning -1 means the relay closed its side.
			assertEquals(-1, s.getInputStream().read(), "connection left open");
		}
	}

	@Test
	void aLargeFormPostLeavesNoFileBehind() throws Exception {
		Path dir = Files.createTempDirectory("form-data");
		DiskAttribute.baseDirectory = dir.toString(); // where a field of over 16 KiB is kept
		try (Socket s = connect()) {
			SessionTicket login = RelayFixture.login("alice", "h-large");
			// A 20000-character note puts the form above 16 KiB (16384), so the field is kept on
			// disk. The empty listing after the reply shows the file was removed.
			String form = fields("h-large", login.getTicket()) + "&note=" + "x".repeat(20000);
			assertAuthResponse(exchange(s, "POST", AUTH, form, "Cookie: " + login.getCookie()), 0);
			try (Stream<Path> left = Files.list(dir)) {
				assertEquals(List.of(), left.toList());
			}
		} finally {
			// baseDirectory is a static field, so null is put back to restore Netty's default for
			// later tests.
			DiskAttribute.baseDirectory = null;
		}
	}

	@Test
	void webSocketUpgradesAndCarriesRegistrationAndConsumption() throws Exception {
		SessionTicket login = RelayFixture.login("alice", "w-reg");
		try (Socket s = connect()) { // the key and its accept value are the example of RFC 6455, 1.3
			Response r = exchange(s, "GET", AUTH + "&" + fields("w-reg", login.getTicket()), null, "Cookie: " + login.getCookie(),
					"Upgrade: websocket", "Connection: Upgrade", "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==", "Sec-WebSocket-Version: 13");
			// 101 shows the upgrade was made on the auth request itself.
			assertTrue(r.head.startsWith("HTTP/1.1 101"), r.head);
			assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", r.header("Sec-WebSocket-Accept"));

			WsPeer ws = new WsPeer(s);
			ws.send(new StreamRegistryRequest((byte) 6, Set.of("prices", "secret"), StreamRegistryRequest.REGISTRATION_REQUEST));
			// The same results as over TCP: 4 for prices and 5 for secret.
			assertEquals(Map.of("prices", 4, "secret", 5), ws.next().getStreams());
			ws.send(new StreamRegistryRequest((byte) 6, Set.of("prices"), StreamRegistryRequest.CONSUMPTION_REQUEST));
			assertEquals(Map.of("prices", 4), ws.next().getStreams());
		}
	}

	@Test
	void aRequestThatBreaksInThePipelineGetsTheErrorTextAndIsClosed() throws Exception {
		try (Socket s = connect()) {
			// A group id that is not a number fails in HttpInMultiplexer.
			Response r = exchange(s, "GET", "/?MessageGroup=five&MessageClass=1", null);
			// The reply body starts with "Error:" and the connection is then closed.
			assertTrue(new String(r.body, StandardCharsets.UTF_8).startsWith("Error:"), r.head);
			assertEquals(-1, s.getInputStream().read(), "connection left open");
		}
	}

	@Test
	void aWebSocketPingIsAnsweredWithItsPayloadAndNotReadAsAMessage() {
		EmbeddedChannel ch = new EmbeddedChannel(new ByteBufToWebSocketFrameEncoderDecoder());
		ch.writeInbound(new PingWebSocketFrame(Unpooled.copiedBuffer("p1", StandardCharsets.UTF_8)));
		// A ping yields no inbound message; its answer is a pong written outbound with the same
		// payload.
		assertNull(ch.readInbound());
		PongWebSocketFrame pong = ch.readOutbound();
		assertEquals("p1", pong.content().toString(StandardCharsets.UTF_8));
		// The test owns the pong read from the channel, so it releases the pong's buffer.
		pong.release();
	}

	@Test
	void theHttpAuthContentHandlersPassOnWhatTheyDoNotConvert() {
		AuthGroup auth = Guice.createInjector(new CommonDependencies()).getInstance(AuthGroup.class);
		// Takes the first outbound and inbound handlers of HTTP_AUTH_CONTENT. Plain strings must
		// pass through both unchanged, and the write's future must succeed.
		EmbeddedChannel ch = new EmbeddedChannel(auth.HTTP_AUTH_CONTENT.outboundHandlers(null).get(0),
				auth.HTTP_AUTH_CONTENT.inboundHandlers(null).get(0));
		assertTrue(ch.writeAndFlush("out").isSuccess(), "the write's future");
		assertEquals("out", ch.readOutbound());
		ch.writeInbound("in");
		assertEquals("in", ch.readInbound());
	}

	/** A WebSocket client: Netty's masking codec around the project's frame converter and multiplexers. */
	static class WsPeer {
		final StreamRegistryMessageGroup registry = new StreamRegistryMessageGroup();
		final Socket socket;
		final EmbeddedChannel codec;

		WsPeer(Socket socket) {
			this.socket = socket;
			InMultiplexer in = Guice.createInjector(new CommonDependencies()).getInstance(InMultiplexer.class);
			// Maps the registry group's id to that group and id 4 to a keep alive group.
			in.setRegisteredMessageGroups(Map.of(registry.id(), registry, (byte) 4, new KeepAliveMessageGroup()));
			// Inbound, bytes go through the frame decoder, the frame converter and the multiplexer
			// into MessageWrappers; outbound they take the reverse path. The encoder masks frames
			// (true) as a client does, and the decoder (false) expects unmasked server frames with
			// extensions allowed and a 65536 byte payload limit.
			codec = new EmbeddedChannel(new WebSocket13FrameDecoder(false, true, 65536), new WebSocket13FrameEncoder(true),
					new ByteBufToWebSocketFrameEncoderDecoder(), in, new OutMultiplexer());
		}

		void send(StreamRegistryRequest request) throws IOException {
			// The request is written as JSON by the shared mapper and wrapped as
			// STREAMREGISTRY_REQUEST.
			codec.writeOutbound(new MessageWrapper(Unpooled.wrappedBuffer(mapper.writeValueAsBytes(request)),
					registry.STREAMREGISTRY_REQUEST));
			ByteBuf out;
			// Copies every buffer the pipeline emits to the socket and releases each one.
			while ((out = codec.readOutbound()) != null) {
				socket.getOutputStream().write(ByteBufUtil.getBytes(out));
				out.release();
			}
		}

		/** The next stream registry response, skipping others, read within the socket's timeout. */
		StreamRegistryResponse next() throws IOException {
			byte[] chunk = new byte[4096];
			while (true) {
				MessageWrapper mw;
				// Messages already decoded are checked first, by identity of message class. Only
				// when none match is the socket read again, because one read may hold part of a
				// frame or several frames.
				while ((mw = codec.readInbound()) != null)
					if (mw.getMessageClass() == registry.STREAMREGISTRY_RESPONSE)
						return mapper.readValue(ByteBufUtil.getBytes((ByteBuf) mw.msg()), StreamRegistryResponse.class);
				int n = socket.getInputStream().read(chunk);
				// -1 means the relay closed the connection.
				if (n < 0)
					throw new IOException("closed");
				codec.writeInbound(Unpooled.copiedBuffer(chunk, 0, n));
			}
		}
	}

	static void assertAuthResponse(Response r, int status) throws IOException {
		// An auth reply is a 200 whose headers name group 5 and class 0, with a JSON
		// GeneralResponse body.
		assertTrue(r.head.startsWith("HTTP/1.1 200"), r.head);
		assertEquals("5", r.header("MessageGroup"));
		assertEquals("0", r.header("MessageClass"));
		GeneralResponse response = mapper.readValue(r.body, GeneralResponse.class);
		assertEquals(status, response.getStatus(), response.getMessage());
	}

	static String fields(String clientId, String ticket) {
		// Only the ticket is URL-encoded. For example "h-get" and ticket T give
		// "clientId=h-get&ticket=T&feedScope=feed".
		return "clientId=" + clientId + "&ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8) + "&feedScope=feed";
	}

	static Socket connect() throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		// A five second read timeout makes a missing reply fail the test instead of blocking it.
		s.setSoTimeout(5000);
		return s;
	}

	/** Writes the request and reads one response: its head, and a body of Content-Length bytes. */
	static Response exchange(Socket s, String method, String target, String form, String... headers) throws IOException {
		StringBuilder request = new StringBuilder(method + " " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
		for (String header : headers)
			request.append(header).append("\r\n");
		if (form != null)
			request.append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n");
		s.getOutputStream().write(request.append("\r\n").append(form == null ? "" : form).toString().getBytes(StandardCharsets.UTF_8));
		InputStream in = s.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Reads the head one byte at a time until the blank line, so no body byte is taken;
		// ISO-8859-1 maps each byte to one char.
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0)
				throw new IOException("closed after " + head);
			head.write(b);
		}
		Response r = new Response(head.toString(StandardCharsets.ISO_8859_1), null);
		String length = r.header("Content-Length");
		// A reply with no Content-Length, such as the 101 upgrade, gets an empty body, and later
		// bytes stay on the socket.
		return new Response(r.head, in.readNBytes(length == null ? 0 : Integer.parseInt(length)));
	}

	record Response(String head, byte[] body) {
		String header(String name) {
			// Matches the name at a line start, case-insensitively and line by line, and captures
			// the value without a trailing CR. The first match wins; it returns null if there is
			// none.
			Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\r?$").matcher(head);
			return m.find() ? m.group(1) : null;
		}
	}
}
