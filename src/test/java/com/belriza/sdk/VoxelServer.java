/*
 * Runs a local HTTP server on a free loopback port that answers the SDK's endpoints from fields
 * the test can change, plus a listening ServerSocket whose port is advertised both as the test
 * machine in the init reply and as the session start port. connected() builds the server, resets
 * the SDK, points its ApiClient at the HTTP port and returns once the SDK reports it can connect.
 * handle logs each request as "METHOD path?query" before answering, and requests(prefix) filters
 * that log. Image and asset paths get the PNG bytes, and any path without its own branch gets
 * "{}".
 */
package com.belriza.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.belriza.api.ApiClient;

import org.robolectric.RuntimeEnvironment;

import testutil.Loopers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in Voxel ad server on 127.0.0.1, answering the SDK's endpoints; a second socket is the
 * test machine and streaming VM the native stand-in connects to.
 */
public class VoxelServer {
    /**
     * Returned unchanged for every /img/ and /assets/ request, so icon and creative downloads
     * succeed.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==");

    final HttpServer http;
    final ServerSocket vm;
    /**
     * handle adds to this on the HTTP server's thread while tests read it, so any iteration must
     * hold the list's own lock, as requests(prefix) does.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final Map<Long, String> campaigns = new HashMap<>();
    /**
     * Volatile so a status the test sets is seen by the next request handled on the server thread;
     * only the init and ad endpoints use these two.
     */
    volatile int initStatus = 200;
    volatile int adStatus = 200;
    volatile String initBody;

    /** Points a freshly reset SDK at a new server and initializes it until it is connectable. */
    public static VoxelServer connected() throws Exception {
        VoxelServer server = new VoxelServer();
        VoxelSDK.reset();
        // Set after reset and before initialize, so the first init call already reaches this
        // server.
        VoxelSDK.apiClient = new ApiClient("127.0.0.1", server.port(), false);
        VoxelSDK.initialize(RuntimeEnvironment.getApplication(), "app-token", "app-secret");
        // Blocks until the connection monitor reports connectable, so callers start from an
        // initialized SDK.
        Loopers.waitFor("connectable", () -> VoxelSDK.getConnectionMonitor().isConnectable());
        return server;
    }

    VoxelServer() throws IOException {
        // Port 0 lets the OS pick any free port, with a backlog of 50. It is created first because
        // initBody embeds its port: a bound port of 40123 gives "port":40123.
        vm = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        // Default init reply: enabled, campaign 99 disabled, and a single test machine pointing at
        // the vm socket.
        initBody = "{\"enabled\":true,\"disabled_campaigns\":[99],\"test_machines\":["
                + "{\"datacenter\":\"local\",\"host\":\"127.0.0.1\",\"port\":" + vm.getLocalPort() + "}]}";
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** A campaign with an app, one creative per phone orientation, and the given extra fields. */
    public void addCampaign(long id, String extra) {
        // extra is spliced in raw after store_id, so it must be empty or a JSON fragment ending in
        // a comma, such as "\"foo\":1,". The image URLs point back at this server, so they are
        // answered with PNG. Adding the same id again replaces the entry.
        campaigns.put(id, "{\"campaign_id\":" + id + ",\"store_id\":\"com.example.game\"," + extra
                + "\"app\":{\"bundle_id\":\"com.example.game\",\"orientation\":0,\"width\":720,\"height\":1280,"
                + "\"icon\":{\"url\":\"" + url("/img/icon.png") + "\"}},"
                + "\"creatives\":{\"p\":{\"creative_type\":\"phone_portrait\",\"image_url\":\"" + url("/img/p.png") + "\"},"
                + "\"l\":{\"creative_type\":\"phone_landscape\",\"image_url\":\"" + url("/img/l.png") + "\"}}}");
    }

    List<String> requests(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                // Entries begin with the HTTP method, so a prefix like "GET /app_sessions.json"
                // selects one endpoint.
                if (request.startsWith(prefix)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    public void stop() throws IOException {
        http.stop(0);
        vm.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        int status = 200;
        byte[] body;
        if (path.startsWith("/img/") || path.startsWith("/assets/")) {
            body = PNG;
        } else if (path.equals("/client_devices.json")) {
            status = initStatus;
            body = initBody.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/ad_server/request_ad.json")) {
            status = adStatus;
            String campaign = null;
            for (Map.Entry<Long, String> entry : campaigns.entrySet()) {
                // The trailing "&" keeps id 1 from matching "campaign_id=12&", but a campaign_id
                // sent as the last parameter matches nothing. If several ids match, the last one
                // in HashMap order wins. No match sends "{}".
                if (query.contains("campaign_id=" + entry.getKey() + "&")) {
                    campaign = entry.getValue();
                }
            }
            body = (campaign == null ? "{}" : campaign).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/app_sessions.json")) {
            // Keeps only the digits after campaign_id=, so "a=1&campaign_id=42&b=2" gives 42. An
            // id not in campaigns puts "campaign":null in the reply.
            long id = Long.parseLong(query.replaceAll(".*campaign_id=(\\d+).*", "$1"));
            body = ("{\"session_id\":5,\"session_token\":\"session-token\",\"host\":\"127.0.0.1\",\"start_port\":"
                    + vm.getLocalPort() + ",\"campaign\":" + campaigns.get(id) + "}").getBytes(StandardCharsets.UTF_8);
        } else {
            body = "{}".getBytes(StandardCharsets.UTF_8);
        }
        // The exact body length is sent first, and closing the stream completes the exchange.
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
