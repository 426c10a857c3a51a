/*
 * Stand-in for the SMS gateway's HTTP API, for the tests and the example; not the gateway itself.
 * Start it with: java stubs/PelberoGateway.java [settings file]
 * It reads the port and the five paths from the settings (by default /data/pelbero/pelbero.properties),
 * "delivers" each SMS and PIN by printing it, and keeps its message ids and PINs in memory.
 * It does not call the delivery report URL back: a delivery report is the web application's to receive.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public class PelberoGateway {

	private static final int PART_LENGTH = 160;
	private static final String STATUS_SUCCESS = "0";
	private static final String STATUS_PIN_EXPIRED_OR_INVALID = "17";
	private static final String STATUS_UNKNOWN_ERROR = "24";
	private static final int DELIVERED = 1;

	private record Pin(String code, long validUntil) {
	}

	// message id to receiver
	private final Map<String, String> messages = new ConcurrentHashMap<>();
	// request id to its PIN
	private final Map<String, Pin> pins = new ConcurrentHashMap<>();
	private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "/data/pelbero/pelbero.properties");
	}

	public static HttpServer start(String settingsFile) throws IOException {

		Properties prop = new Properties();
		InputStream is = new FileInputStream(settingsFile);
		try {
			prop.load(is);
		} finally {
			is.close();
		}

		PelberoGateway gateway = new PelberoGateway();
		int port = URI.create(prop.getProperty("url.domain")).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		gateway.serve(server, prop.getProperty("url.sms"), gateway::sms);
		gateway.serve(server, prop.getProperty("url.query"), gateway::query);
		gateway.serve(server, prop.getProperty("url.otp.ppa"), gateway::otp);
		gateway.serve(server, prop.getProperty("url.otp.ppc"), gateway::otp);
		gateway.serve(server, prop.getProperty("url.verify"), gateway::verify);
		server.start();
		System.out.println("PelberoGateway listening on port " + port);
		return server;
	}

	private void serve(HttpServer server, String path, Function<Map<String, String>, String> handler) {
		server.createContext(path, exchange -> {
			try {
				byte[] body = handler.apply(readParams(exchange)).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream os = exchange.getResponseBody();
				try {
					os.write(body);
				} finally {
					os.close();
				}
			} finally {
				exchange.close();
			}
		});
	}

	// Cuts the text into parts, each with its own message id.
	private String sms(Map<String, String> params) {
		String to = params.get("pelbero-to");
		String text = params.getOrDefault("pelbero-text", "");
		StringBuilder sb = new StringBuilder("{\"messages\":[");
		for (int start = 0; start == 0 || start < text.length(); start += PART_LENGTH) {
			String msgId = nextId("M");
			messages.put(msgId, to);
			System.out.println("Delivered to [" + to + "] msgid[" + msgId + "]: "
					+ text.substring(start, Math.min(text.length(), start + PART_LENGTH)));
			sb.append(start == 0 ? "" : ",").append(json("status", STATUS_SUCCESS, "receiver", to, "msgid", msgId));
		}
		return sb.append("]}").toString();
	}

	private String query(Map<String, String> params) {
		String msgId = params.get("pelbero-msgid");
		String to = msgId == null ? null : messages.get(msgId);
		if (to == null) {
			return json("msgid", msgId, "status", STATUS_UNKNOWN_ERROR, "err_msg", "Unknown message id");
		}
		return json("msgid", msgId, "status", STATUS_SUCCESS, "receiver", to, "message_status", DELIVERED,
				"credit_deducted", "1");
	}

	private String otp(Map<String, String> params) {
		String to = params.get("pelbero-to");
		int length = Integer.parseInt(params.get("pelbero-code-length"));
		int validity = Integer.parseInt(params.get("pelbero-pin-validity"));
		StringBuilder code = new StringBuilder();
		while (code.length() < length) {
			code.append(random.nextInt(10));
		}
		String reqId = nextId("R");
		pins.put(reqId, new Pin(code.toString(), System.currentTimeMillis() + validity * 1000L));
		System.out.println("Delivered to [" + to + "] reqid[" + reqId + "]: " + params.get("pelbero-brand")
				+ " PIN " + code + ", valid for " + validity + " seconds");
		return json("reqid", reqId, "status", STATUS_SUCCESS);
	}

	// A PIN is good once, for the request that it was sent for, until its validity ends.
	private String verify(Map<String, String> params) {
		String reqId = params.get("pelbero-reqid");
		Pin pin = reqId == null ? null : pins.get(reqId);
		if (pin != null && pin.code().equals(params.get("pelbero-code"))
				&& System.currentTimeMillis() < pin.validUntil() && pins.remove(reqId, pin)) {
			return json("reqid", reqId, "status", STATUS_SUCCESS);
		}
		return json("reqid", reqId, "status", STATUS_PIN_EXPIRED_OR_INVALID, "err_msg",
				"PIN has expired or is invalid");
	}

	private String nextId(String prefix) {
		return prefix + lastId.incrementAndGet();
	}

	// The body of a POST, or the query string of a GET, as form parameters.
	private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
		String form = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> params = new HashMap<>();
		for (String pair : (form == null ? "" : form).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	// A flat JSON object of the given key and value pairs; numbers stay numbers.
	private static String json(Object... pairs) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(':');
			sb.append(pairs[i + 1] instanceof Number ? pairs[i + 1] : quote(pairs[i + 1]));
		}
		return sb.append('}').toString();
	}

	private static String quote(Object value) {
		if (value == null) {
			return "null";
		}
		return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
