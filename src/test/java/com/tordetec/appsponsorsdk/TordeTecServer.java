/*
 * Serves the SDK's traffic on loopback: a plain HTTP server for URLs carried inside ads, and an
 * HTTPS server with testutil.Tls's context whose host the constructor writes into
 * AdManager.MNG_HOSTNAME and Tracker.TRACKING_URL. Both send every path to handle, which records
 * "METHOD path?query" in requests, parses each /2/bid body into bids, and answers by path. Tests
 * queue replies built with staticAd before the SDK bids, then inspect requests and bids; stop must
 * be called to free both ports.
 */
package com.tordetec.appsponsorsdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in ad server on 127.0.0.1 for the SDK's bid, win, click, tracker, image and video URLs.
 * The SDK's ad and tracking hosts are pointed at its TLS port.
 */
class TordeTecServer {
	/**
	 * Image bytes returned for any /img/ path other than the frame.
	 */
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==");

	/** A custom frame at the small landscape frame's reference size. */
	static final byte[] FRAME = frame(390, 200);

	/** Serves the URLs that ads carry. */
	final HttpServer http;
	/** The SDK's own ad and tracking host, over TLS. */
	final HttpsServer https;
	/**
	 * The server's thread adds while test code reads, so the list is synchronized; iteration must
	 * also hold its lock, as requests(prefix) does.
	 */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	final List<JSONObject> bids = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Bid replies, used in turn; the last one repeats. */
	final List<String> bidReplies = Collections.synchronizedList(new ArrayList<String>());

	TordeTecServer() throws Exception {
		// Port 0 lets the system pick a free port; url and host read the chosen ports back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(testutil.Tls.context()));
		https.createContext("/", this::handle);
		https.start();
		// These are static fields, so each new server overwrites them, and the redirect stays in
		// place after stop.
		ReflectionHelpers.setStaticField(AdManager.class, "MNG_HOSTNAME", host());
		ReflectionHelpers.setStaticField(Tracker.class, "TRACKING_URL", host());
	}

	String host() {
		return "127.0.0.1:" + https.getAddress().getPort();
	}

	String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	/** A static ad: an image linked to a landing page, with win and click URLs and a custom frame. */
	String staticAd(int width, int height, String externalArgs) {
		// externalArgs is inserted raw and must be a JSON value such as "{}"; the HTML uses single
		// quotes so it sits in the JSON string without escaping.
		return "{\"html\":\"<a href='" + url("/landing") + "'><img src='" + url("/img/ad.png") + "'></a>\","
				+ "\"width\":" + width + ",\"height\":" + height + ",\"orientation\":\"both\","
				+ "\"win_url\":\"" + url("/win?id=1") + "\",\"click_url\":\"" + url("/click?id=1") + "\","
				+ "\"custom_frame\":\"" + url("/img/frame.png") + "\",\"external_args\":" + externalArgs + "}";
	}

	/**
	 * Copies matches under the list's lock; a prefix such as "GET /win?id=1" matches method, path
	 * and the start of the query.
	 */
	List<String> requests(String prefix) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String request : requests)
				if (request.startsWith(prefix))
					found.add(request);
		}
		return found;
	}

	void stop() {
		http.stop(0);
		https.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
		int status = 200;
		if (path.equals("/2/bid")) {
			try {
				bids.add(new JSONObject(read(exchange.getRequestBody())));
			} catch (Exception e) {
				throw new IOException(e);
			}
			// Picks the reply by bid count: with two replies, bid 1 gets reply 0 and bids 2, 3 and
			// on get reply 1. At least one reply must be queued before the first bid arrives.
			String reply = bidReplies.get(Math.min(bids.size(), bidReplies.size()) - 1);
			body = reply.getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/click")) {
			// A 302 to /final lets tests follow a click's redirect.
			exchange.getResponseHeaders().add("Location", url("/final?from=click"));
			status = 302;
			body = new byte[0];
		} else if (path.equals("/img/frame.png")) {
			exchange.getResponseHeaders().add("Content-Type", "image/png");
			body = FRAME;
		} else if (path.startsWith("/img/")) {
			exchange.getResponseHeaders().add("Content-Type", "image/png");
			body = PNG;
		} else if (path.equals("/video.mp4")) {
			// Video requests get a short fixed body; /missing.mp4 gets 404 for the cache error
			// path.
			body = new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'};
		} else if (path.equals("/missing.mp4")) {
			status = 404;
		}
		// Length -1 tells HttpExchange that no body follows, which the 302 and 404 replies need;
		// writing the empty array then sends nothing.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static byte[] frame(int width, int height) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Encodes a blank ARGB image of the given size as PNG, so FRAME is 390 by 200 pixels.
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns 0 or -1, then decodes the collected bytes as UTF-8.
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}
}
