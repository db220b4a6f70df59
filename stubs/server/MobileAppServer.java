// Stand-in for the app's server, mobileapp.aspx, which commands the children's tracker devices
// and cannot be had here. A small HTTP server on 127.0.0.1 that answers each command the app sends
// from its own state, loaded from data.json beside this file at start, and serves the ads'
// pictures from this folder.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileAppServer implements HttpHandler {
	public static final File FOLDER = new File("stubs/server");

	private final HttpServer httpServer;
	private final JSONObject state;
	private int nextId = 100;

	private MobileAppServer(int port) throws IOException, JSONException {
		state = new JSONObject(new String(Files.readAllBytes(new File(FOLDER, "data.json").toPath()), "UTF-8"));
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		httpServer.createContext("/", this);
		httpServer.start();
	}

	/** Starts a server with the state of data.json; port 0 takes a free one. */
	public static MobileAppServer start(int port) throws IOException, JSONException {
		return new MobileAppServer(port);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + httpServer.getAddress().getPort();
	}

	public void stop() {
		httpServer.stop(0);
	}

	/** A device's state: student, masterkey, key, password, whitelist, e_rail, points, messages. */
	public synchronized JSONObject device(String phonecode) throws JSONException {
		return state.getJSONObject("devices").getJSONObject(phonecode);
	}

	public synchronized JSONObject account(String phone) throws JSONException {
		JSONArray accounts = state.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("phone").equals(phone)) {
				return accounts.getJSONObject(i);
			}
		}
		return null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		String type = "application/json; charset=utf-8";
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith(".aspx")) {
				String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
				answer = answer(query(exchange.getRequestURI().getRawQuery()), body).toString().getBytes("UTF-8");
			} else {
				File file = new File(FOLDER, path.substring(1)).getCanonicalFile();
				if (!file.getPath().startsWith(FOLDER.getCanonicalPath()) || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				answer = Files.readAllBytes(file.toPath());
				type = "image/png";
			}
		} catch (JSONException e) {
			answer = "{\"result\":\"false\",\"code\":98}".getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	synchronized JSONObject answer(Map<String, String> query, String body) throws JSONException {
		String command = query.get("CD");
		JSONObject account = account(query.get("ID"));
		if ("RG".equals(command)) {
			if (account == null || !md5_16(account.getString("password")).equals(query.get("PS"))) {
				return failure(1);
			}
			JSONArray clients = new JSONArray();
			JSONArray devices = account.getJSONArray("devices");
			if (devices.length() == 0) {
				return failure(2);
			}
			for (int i = 0; i < devices.length(); i++) {
				JSONObject item = devices.getJSONObject(i);
				clients.put(new JSONObject().put("bMaster", item.getString("bMaster"))
						.put("name", device(item.getString("phonecode")).getString("student"))
						.put("phonecode", item.getString("phonecode")));
			}
			return success(new JSONObject().put("AD", state.getJSONArray("ads")).put("Client", clients));
		}
		if (account == null || !owns(account, query.get("DC"))) {
			return failure(2);
		}
		if ("AC".equals(command)) {
			return changePassword(account, body);
		}
		JSONObject device = device(query.get("DC"));
		if ("BT".equals(command)) {
			JSONArray messages = device.getJSONArray("messages");
			device.put("messages", new JSONArray());
			return success(messages);
		} else if ("WD".equals(command)) {
			return success(device.getJSONArray("whitelist"));
		} else if ("WU".equals(command)) {
			JSONObject sent = new JSONObject(body);
			JSONArray list = new JSONArray();
			JSONArray value = sent.getJSONArray("value");
			if (value.length() != Math.max(sent.getInt("count"), 1)) {
				return failure(5);
			}
			for (int i = 0; i < sent.getInt("count"); i++) {
				JSONObject item = value.getJSONObject(i);
				if (item.optString("id").length() == 0) {
					item.put("id", String.valueOf(nextId++));
				}
				list.put(item);
			}
			device.put("whitelist", list);
			return success(null);
		} else if ("CQ".equals(command)) {
			JSONObject config = new JSONObject().put("student", device.getString("student"))
					.put("masterkey", device.getString("masterkey")).put("key", device.getJSONArray("key"))
					.put("e_rail", device.getJSONArray("e_rail"));
			return success(new JSONArray().put(config));
		} else if ("TC".equals(command)) {
			JSONObject sent = new JSONObject(body);
			device.put("student", sent.getString("student")).put("masterkey", sent.getString("Masterkey"))
					.put("key", sent.getJSONArray("key"));
			return success(null);
		} else if ("RC".equals(command)) {
			return control(device, new JSONObject(body));
		} else if ("PQ".equals(command)) {
			JSONArray points = device.getJSONArray("points");
			return points.length() == 0 ? failure(3) : success(points.getJSONObject(points.length() - 1));
		} else if ("SQ".equals(command)) {
			String day = new JSONObject(body).getString("time");
			JSONArray points = device.getJSONArray("points");
			JSONArray found = new JSONArray();
			for (int i = 0; i < points.length(); i++) {
				if (points.getJSONObject(i).getString("time").startsWith(day)) {
					found.put(points.getJSONObject(i));
				}
			}
			return success(found.length() == 0 ? null : found);
		} else if ("PC".equals(command)) {
			return changePassword(device, body);
		}
		return failure(99);
	}

	/** rclmode 341-343 sets, switches or (empty param1) deletes a fence; 10 locates the device. */
	private JSONObject control(JSONObject device, JSONObject sent) throws JSONException {
		String mode = sent.getString("rclmode");
		if ("10".equals(mode)) {
			JSONArray points = device.getJSONArray("points");
			if (points.length() == 0) {
				return failure(3);
			}
			JSONObject last = points.getJSONObject(points.length() - 1);
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			device.getJSONArray("messages").put(new JSONObject().put("MsgType", 3).put("MsgTitle", "实时定位")
					.put("MsgTime", now).put("Content", "纬度" + last.getString("lat") + " 经度"
							+ last.getString("lng") + " (" + last.getString("time") + ")"));
			return success(null);
		}
		if (!mode.equals("341") && !mode.equals("342") && !mode.equals("343")) {
			return failure(4);
		}
		JSONArray rails = device.getJSONArray("e_rail");
		JSONArray kept = new JSONArray();
		for (int i = 0; i < rails.length(); i++) {
			if (!rails.getJSONObject(i).getString("id").equals(mode)) {
				kept.put(rails.getJSONObject(i));
			}
		}
		String param1 = sent.optString("param1");
		if (param1.length() > 0) {
			String[] parts = param1.split(",");
			kept.put(new JSONObject().put("id", mode).put("lng", Double.parseDouble(parts[0]))
					.put("lat", Double.parseDouble(parts[1])).put("radius", Integer.parseInt(parts[2]))
					.put("enable", sent.optInt("param2")));
		}
		device.put("e_rail", kept);
		return success(null);
	}

	private JSONObject changePassword(JSONObject holder, String body) throws JSONException {
		JSONObject sent = new JSONObject(body);
		if (!holder.getString("password").equals(sent.getString("oldpassword"))) {
			return failure(9);
		}
		holder.put("password", sent.getString("newpassword"));
		return success(null);
	}

	private static boolean owns(JSONObject account, String phonecode) throws JSONException {
		JSONArray devices = account.getJSONArray("devices");
		for (int i = 0; i < devices.length(); i++) {
			if (devices.getJSONObject(i).getString("phonecode").equals(phonecode)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject success(Object value) throws JSONException {
		JSONObject answer = new JSONObject().put("result", "true");
		return value == null ? answer : answer.put("value", value);
	}

	private static JSONObject failure(int code) throws JSONException {
		return new JSONObject().put("result", "false").put("code", code);
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The middle 16 of the 32 upper-case hex digits of the MD5, as the app sends passwords. */
	static String md5_16(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02X", b & 0xFF));
			}
			return hex.substring(8, 24);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
