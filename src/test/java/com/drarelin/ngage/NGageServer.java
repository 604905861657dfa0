/*
 * Local HTTP server that answers every nGage endpoint with {"result": X}, where X is the raw JSON
 * text stored in results under the endpoint name. The constructor fills in defaults, and tests
 * overwrite entries between calls. The endpoint is the segment after /engage/, or otherwise the
 * first path segment, so API calls and plain page paths like /page or /tapped are both looked up.
 * Every path is logged before it is answered, and requests(endpoint) filters that log.
 * achievements() builds the fixed payload used for create, login and getachievements, and tests
 * copy and edit it.
 */
package com.drarelin.ngage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in nGage server on 127.0.0.1: answers each endpoint with {"result": ...} as set by the
 * test, and records every request path.
 */
class NGageServer {
    final HttpServer http;
    /**
     * Synchronized because handle adds on the server thread while tests read; requests(endpoint)
     * holds its lock while iterating.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Values are spliced in verbatim, so the text "null" yields {"result":null}.
     */
    final Map<String, String> results = new HashMap<>();

    NGageServer() throws Exception {
        results.put("create", achievements().put("success", 1).toString());
        results.put("login", achievements().toString());
        results.put("getachievements", achievements().toString());
        results.put("completeaction", "{\"show_action_completed\":1,\"action\":{\"description\":\"Win 3 hands\",\"icon_image\":\"aa_i_play\"}}");
        results.put("getpendingrewards", "{\"currency_amount\":250,\"currency_claim_token\":\"claim-1\"}");
        results.put("claimreward", "{\"success\":1}");
        // web_view_url and tap_url are relative paths, which the tests expect to see resolved
        // against baseUrl.
        results.put("custom_text", "{\"web_view_url\":\"/page\",\"tap_url\":\"/tapped\",\"google_play_url\":\"market://details?id=com.example.ad\"}");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    String baseUrl() {
        // There is no trailing slash, so callers append paths that start with "/".
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The achievements payload: three apps of three actions, three reward tiers. */
    static JSONObject achievements() throws Exception {
        JSONArray apps = new JSONArray();
        for (int i = 0; i < 3; i++) {
            JSONArray actions = new JSONArray();
            for (int j = 0; j < 3; j++) {
                // For app i and action j, id is 100+10i+j, achievement_set_action_id is 200+10i+j,
                // advertiser_app_id is 300+i and campaign_id is 400+i. App 1, action 0 therefore
                // gives 110, 210, 301 and 401. Only app 0's actions are marked completed.
                actions.put(new JSONObject().put("type", 1).put("custom_action_name", "Action " + j)
                        .put("description", "Do thing " + j + " in app " + i).put("icon_image", "aa_i_play")
                        .put("id", 100 + 10 * i + j).put("superset_id", 1).put("achievement_set_action_id", 200 + 10 * i + j)
                        .put("action_type_id", 3).put("advertiser_app_id", 300 + i).put("tier_id", j)
                        .put("count_required", 5).put("count_current", 2).put("completed", i == 0 ? 1 : 0)
                        .put("usd_amount", "0.10").put("campaign_id", 400 + i).put("direct_feed_url", ""));
            }
            JSONObject info = new JSONObject().put("name", "App " + i).put("id", 500 + i)
                    .put("app_icon_url", "aa_generic_appicon").put("account_id", 1)
                    .put("bundle_id", "com.example.app" + i).put("app_url", "").put("platform", "google")
                    .put("app_open_url", "").put("prestitial", "").put("currency_name", "Chips")
                    .put("interstitial_image_url", "").put("campaign_id", 400 + i);
            apps.put(new JSONObject().put("info", info).put("actions", actions));
        }
        JSONObject rewards = new JSONObject();
        String[] keys = {"silver", "gold", "platinum"};
        for (int k = 0; k < 3; k++) {
            // Reward ids are 600, 601 and 602, with currency 1000, 2000 and 3000. Only silver
            // (600) is ready to claim.
            rewards.put(keys[k], new JSONObject().put("id", 600 + k).put("superset_id", 1).put("tier_id", k)
                    .put("image_url", "aa_completed").put("ready_to_claim", k == 0 ? 1 : 0).put("claimed", 0)
                    .put("usd_amount", "1.00").put("currency_amount", 1000 * (k + 1)).put("show_currency_icon", 0));
        }
        // The colour literals are ints with the top bit set, so they are serialized as negative
        // numbers: 0xFF202020 becomes -14671840.
        return new JSONObject().put("testing", 1).put("total_seconds", 86400).put("seconds_left", 3600)
                .put("info", "Complete actions in these apps to earn rewards.").put("ring_creator_app_id", 500)
                .put("show_highlight", 1).put("show_action_dialog", 0).put("show_arrow", 1).put("arrow_type", 0)
                .put("nav_bar_color_hex", 0xFF202020).put("reward_btn_color_hex", 0xFFC62828)
                .put("apps", apps).put("rewards", rewards);
    }

    List<String> requests(String endpoint) {
        List<String> found = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                // A path matches either as /engage/<endpoint>/... or when it starts with
                // /<endpoint>.
                if (request.startsWith("/engage/" + endpoint + "/") || request.startsWith("/" + endpoint)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String[] parts = path.split("/");
        // "/engage/login/api_key/k" gives "login" and "/page" gives "page"; a path with no segment
        // gives "".
        String endpoint = parts.length > 2 && parts[1].equals("engage") ? parts[2] : parts.length > 1 ? parts[1] : "";
        String result = results.get(endpoint);
        int status = 200;
        byte[] body;
        if (result == null) {
            // resetdevice is the only endpoint answered with an error status; every other endpoint
            // without a stored result gets an empty result with 200.
            status = endpoint.equals("resetdevice") ? 500 : 200;
            body = "{\"result\":{}}".getBytes(StandardCharsets.UTF_8);
        } else {
            body = ("{\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
