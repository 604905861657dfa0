/*
 * Serves HTTP replies for tests from a bare socket on the loopback address. The constructor binds
 * a free port, starts a daemon accept loop and points EngineStub's http_server setting at the
 * server. Tests queue raw replies with reply; each accepted connection is parsed into a Request,
 * added to requests, and answered with the oldest queued reply or a 404. Both lists are shared
 * between the test thread and the accept thread, so they are synchronized.
 */
package com.tellenix.eldorado;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's HTTP server on 127.0.0.1, on a bare socket so that header names go out exactly as
 * given. Replies are served in the order they were queued (404 when none is left); every request
 * is recorded. The engine stand-in's "http_server" setting points the game here.
 */
public class GameServer implements Closeable {
    /**
     * Header names are stored lowercased, and the body holds exactly content-length bytes decoded
     * as UTF-8.
     */
    public static class Request {
        public String method;
        public String target;
        public Map<String, String> headers = new HashMap<String, String>();
        public String body;
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final List<byte[]> replies = Collections.synchronizedList(new ArrayList<byte[]>());
    private final ServerSocket server;

    public GameServer() throws IOException {
        // Port 0 lets the system pick a free port; url reports whichever port was chosen.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // close makes accept throw; the exception is swallowed and the loop ends on the
            // isClosed check.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // closed
                }
            }
        }, "GameServer");
        // Being a daemon, the accept thread does not keep the JVM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
        EngineStub.set("http_server", url(""));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    /** Queues a reply; headers are given as name, value pairs. */
    public GameServer reply(int status, String contentType, byte[] body, String... headers) {
        // Every reply says Connection: close because serve handles one request per socket and then
        // closes it.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " X\r\nConnection: close\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        // Extra headers are read as name, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < headers.length; i += 2) {
            head.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.writeBytes(body);
        replies.add(out.toByteArray());
        return this;
    }

    public GameServer reply(int status, String text, String... headers) {
        return reply(status, "text/plain", text.getBytes(StandardCharsets.UTF_8), headers);
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        Request request = new Request();
        // The request line splits on spaces into method and target, e.g. "GET /a HTTP/1.1".
        String[] start = readLine(in).split(" ");
        request.method = start[0];
        request.target = start[1];
        // Headers are read until the blank line; lowercasing the names lets content-length be
        // found whatever case the client sent.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            request.headers.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 1).trim());
        }
        String length = request.headers.get("content-length");
        // Without content-length, the body is empty; otherwise readNBytes blocks until every
        // declared byte arrives.
        request.body = new String(in.readNBytes(length == null ? 0 : Integer.parseInt(length)), StandardCharsets.UTF_8);
        requests.add(request);
        byte[] reply;
        // The emptiness check and the removal happen under one lock, so a reply queued at the same
        // time cannot be lost between them.
        synchronized (replies) {
            reply = replies.isEmpty() ? null : replies.remove(0);
        }
        OutputStream out = socket.getOutputStream();
        out.write(reply != null ? reply : "HTTP/1.1 404 X\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads up to LF or end of stream and drops CR, so both CRLF and bare LF lines work; end
        // of stream yields whatever was read.
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
