// A stand-in for the ad server (a service): plain HTTP on 127.0.0.1 that answers the paths of
// ValdelixApiUrl with JSON made from each request's form fields, and keeps what it received.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServerStandIn {
	private final HttpServer server;
	/** Every request received: its form fields plus "path". */
	public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public AdServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests received on one path, oldest first. */
	public List<Map<String, String>> received(String path) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		synchronized (received) {
			for (Map<String, String> fields : received) if (path.equals(fields.get("path"))) list.add(fields);
		}
		return list;
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String path = exchange.getRequestURI().getPath();
		fields.put("path", path);
		received.add(fields);

		JSONObject json = new JSONObject();
		try {
			json.put("request", new JSONObject(fields));
			String appliId = fields.get("appli_id");
			if (appliId == null || appliId.isEmpty()) {
				json.put("error_code", "202400001");	// unknown application
			} else {
				json.put("error_code", "100000000");
				String packages = fields.get("packages");
				int installed = packages == null || packages.isEmpty() ? 0 : packages.split(",").length;
				switch (path) {
				case "/app/setting/index.php":
					json.put("initialize_flg", "1");
					break;
				case "/reward/auth/login.php":
				case "/ad/auth/login.php":
					json.put("login_token", "token-" + fields.get("udid"));
					break;
				case "/analysis/app/getSyncUrl.php":
					json.put("url", getURL() + "/sync?udid=" + fields.get("udid"));
					break;
				case "/reward/banner/detail.php":
					json.put("status", 1);
					json.put("expire", System.currentTimeMillis() / 1000 + 600);
					json.put("all_install_flg", installed);
					break;
				case "/reward/app/checkAllInstall.php":
					json.put("all_install_flg", installed);
					break;
				case "/reward/app/preInfoForDisplay.php":
					json.put("ad_model", fields.get("ad_model"));
					json.put("all_install_flg", installed);
					break;
				}
			}
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
