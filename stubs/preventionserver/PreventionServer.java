// Stand-in for the prevention server, which can't be had. It knows one genuine APK: it hashes
// (MD5) each of its entries itself and answers the library's two requests on a loopback port.
//   POST /getPreventToken  body.token: a new token for the session of the JSESSIONID cookie
//                          (a new session, set as a cookie, where the request sends none)
//   POST /checkAppVerify   with that session's token and the genuine classes.dex MD5 as AESUtil
//                          encrypts it, upper-cased: body.bundles (assets/) and body.resources
//                          (all other entries), arrays of {"name", "entry", "hash"}
// Start: mvn -q compile exec:java -Dexec.args="<genuine apk> <port>"
package preventionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import m.client.android.library.core.utils.AESUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreventionServer {
	private final JSONArray bundles = new JSONArray();
	private final JSONArray resources = new JSONArray();
	private String hashKey;
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public PreventionServer(String apkPath, int port) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(apkPath))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				String path = entry.getName();
				String hash = md5(in);
				JSONObject file = new JSONObject().put("name", path.substring(path.lastIndexOf('/') + 1))
						.put("entry", path).put("hash", hash);
				(path.startsWith("assets/") ? bundles : resources).put(file);
				if (path.equals("classes.dex")) {
					hashKey = new AESUtil().encrypt(hash).toUpperCase();
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/getPreventToken", json(this::token));
		server.createContext("/checkAppVerify", json(this::verify));
		server.start();
	}

	private static String md5(InputStream in) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest(in.readAllBytes())) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private interface JsonHandler {
		void handle(HttpExchange exchange) throws IOException, JSONException;
	}

	private static HttpHandler json(JsonHandler handler) {
		return exchange -> {
			try {
				handler.handle(exchange);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		};
	}

	private void token(HttpExchange exchange) throws IOException, JSONException {
		String session = session(exchange);
		if (session == null) {
			session = UUID.randomUUID().toString();
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(session, token);
		answer(exchange, "0000", "OK", new JSONObject().put("token", token));
	}

	private void verify(HttpExchange exchange) throws IOException, JSONException {
		JSONObject body = request(exchange).optJSONObject("body");
		String session = session(exchange);
		if (body == null || session == null || !body.optString("token").equals(tokens.get(session))) {
			answer(exchange, "1001", "INVALID TOKEN", null);
		} else if (hashKey == null || !hashKey.equals(body.optString("hash_key"))) {
			answer(exchange, "1002", "INVALID HASH KEY", null);
		} else {
			answer(exchange, "0000", "OK", new JSONObject().put("bundles", bundles).put("resources", resources));
		}
	}

	private static String session(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("JSESSIONID") && !pair[1].isEmpty()) {
					return pair[1];
				}
			}
		}
		return null;
	}

	private static JSONObject request(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static void answer(HttpExchange exchange, String code, String message, JSONObject body) throws IOException, JSONException {
		JSONObject answer = new JSONObject()
				.put("head", new JSONObject().put("result_code", code).put("result_msg", message));
		if (body != null) {
			answer.put("body", body);
		}
		byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	public static void main(String[] args) throws Exception {
		PreventionServer server = new PreventionServer(args[0], Integer.parseInt(args[1]));
		System.out.println("Prevention server stand-in for " + args[0] + " on http://127.0.0.1:" + server.getPort());
	}
}
