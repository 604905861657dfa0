package com.torsanex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game-services server on 127.0.0.1 speaking the channel's format: POST /api/methodId
 * with the arguments message as body; the reply is a token flag (with a length-prefixed token),
 * a success flag, then the output message or a TorsaNexErrorPB.
 */
class TorsaNexServer {
	/** One received call: its method id, session token header and decoded arguments. */
	static class Call {
		final int method;
		final String token;
		final byte[] body;

		Call(int method, String token, byte[] body) {
			this.method = method;
			this.token = token;
			this.body = body;
		}

		<M extends _IProtobufMessage> M args(M message) throws IOException {
			return _Serializer.deserialize(new ByteArrayInputStream(body), message);
		}
	}

	final HttpServer http;
	final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	/** Output message per method id; a TorsaNexErrorPB is sent as an error reply. */
	final Map<Integer, _IProtobufMessage> replies = new HashMap<Integer, _IProtobufMessage>();
	/** Token issued with every successful authenticate. */
	volatile String issuedToken = "session-1";
	/** Sends an issued token's last bytes in a second packet, a moment after the first. */
	volatile boolean splitToken;

	TorsaNexServer() throws IOException {
		// Port 0 takes a free port, so the endpoint can be written only after the server is
		// created.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/api/", this::handle);
		http.start();
		TorsaNex.endpoint = "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
	}

	List<Call> calls(int method) {
		List<Call> found = new ArrayList<Call>();
		// A synchronizedList must be locked by hand while it is iterated, since the handler thread
		// adds calls at the same time.
		synchronized (calls) {
			for (Call call : calls)
				if (call.method == method)
					found.add(call);
		}
		return found;
	}

	static TorsaNexChannelGenerated.TorsaNexErrorPB error(ErrorCode code, String message) {
		TorsaNexChannelGenerated.TorsaNexErrorPB error = new TorsaNexChannelGenerated.TorsaNexErrorPB();
		error.ErrorCode = code.ordinal();
		error.Message = message;
		return error;
	}

	void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// "/api/7" gives method 7; a path that is not a number throws here, and no reply is sent.
		int method = Integer.parseInt(exchange.getRequestURI().getPath().substring("/api/".length()));
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			body.write(buffer, 0, n);
		calls.add(new Call(method, exchange.getRequestHeaders().getFirst("playertoken"), body.toByteArray()));

		_IProtobufMessage reply = replies.get(method);
		// A method with no reply set is answered with an empty Message, as a success.
		if (reply == null)
			reply = new TorsaNexChannelGenerated.Message();
		boolean ok = !(reply instanceof TorsaNexChannelGenerated.TorsaNexErrorPB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (ok && method == 1) {
			byte[] token = issuedToken.getBytes(StandardCharsets.UTF_8);
			out.write(1);
			// The length goes out as two big-endian bytes, so only its low 16 bits are sent; for
			// example, "session-1" is sent as 01 00 09 and then its 9 bytes.
			out.write(token.length >> 8);
			out.write(token.length & 0xFF);
			out.write(token);
		} else {
			out.write(0);
		}
		out.write(ok ? 1 : 0);
		_Serializer.serialize(out, reply);
		// The size is known before the body is written, so the reply has a fixed length and is not
		// chunked.
		exchange.sendResponseHeaders(200, out.size());
		byte[] bytes = out.toByteArray();
		// With splitToken on a successful authenticate, the first packet holds 5 bytes: the flag,
		// the two length bytes and the token's first two bytes. The rest follows 200 ms later, so
		// the client must join a token split across reads.
		int first = splitToken && ok && method == 1 ? 5 : bytes.length;
		exchange.getResponseBody().write(bytes, 0, first);
		exchange.getResponseBody().flush();
		try { Thread.sleep(first < bytes.length ? 200 : 0); } catch (InterruptedException e) {}
		exchange.getResponseBody().write(bytes, first, bytes.length - first);
		exchange.close();
	}
}
