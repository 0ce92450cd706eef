/*
 * Stand-in for the game server's deposit endpoint (the game's server is not part of this
 * project): a loopback HTTP server that answers the deposit POST with {"code":100} when
 * signedData, signature and mainToken are all non-empty, and {"code":500} otherwise. It keeps the
 * parameters of each request so a run can show what was posted.
 */
package jp.valdefen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DepositServer {

	public static final String PATH = "/api/deposit_with_ack";

	private final HttpServer server;
	private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

	/** Listens on the host and port of the given base URL, e.g. http://127.0.0.1:18080. */
	public DepositServer(String baseUrl) throws IOException {
		URI uri = URI.create(baseUrl);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(PATH, this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public List<Map<String, String>> getRequests() {
		return requests;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		requests.add(params);
		boolean ok = "POST".equals(exchange.getRequestMethod())
				&& !params.getOrDefault("signedData", "").isEmpty()
				&& !params.getOrDefault("signature", "").isEmpty()
				&& !params.getOrDefault("mainToken", "").isEmpty();
		byte[] resp = ("{\"code\":" + (ok ? 100 : 500) + "}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, resp.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(resp);
		}
	}
}
