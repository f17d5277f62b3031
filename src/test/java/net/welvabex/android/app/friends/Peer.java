package net.welvabex.android.app.friends;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Another user on another phone: signs up by phone on the service and calls service codes with its session. */
public class Peer {
	private static final java.util.Random RANDOM = new java.util.Random();

	public final String phone, name, userId;
	private final String session;

	private Peer(String phone, String name, JSONObject body) {
		this.phone = phone;
		this.name = name;
		userId = body.optString("user_id");
		session = body.optString("session_id");
	}

	/** A phone number no user has yet: country code 1 and the number, as the service keeps it. */
	public static String newPhone() {
		return "1303" + String.format("%07d", RANDOM.nextInt(10000000));
	}

	public static Peer signUp(String name) throws Exception {
		return signUp(name, newPhone());
	}

	public static Peer signUp(String name, String phone) throws Exception {
		standin.Servers.ensureRunning();
		JSONObject terms = call("", "TERM0000", new JSONObject());
		JSONObject body = new JSONObject().put("signup_type", "PHONE").put("signup_key", phone).put("nickname", name)
				.put("terms_id", terms.getString("terms_id")).put("personal_id", terms.getString("personal_id"))
				.put("device_id", "peer-" + phone);
		return new Peer(phone, name, call("", "SYST0002", body));
	}

	/** The number as an address book shows it: +1 303-555-0123. */
	public static String dial(String phone) {
		return "+1 " + phone.substring(1, 4) + "-" + phone.substring(4, 7) + "-" + phone.substring(7);
	}

	/** Syncs this user's address book holding these phone numbers, as its app does. */
	public void knows(String... phones) throws Exception {
		JSONArray list = new JSONArray();
		for (String p : phones) {
			list.put(new JSONObject().put("phone_keyword", p));
		}
		call("FRND0001", "friend_list", list);
	}

	/** Calls a service code as this user; keys and values make the body. */
	public JSONObject call(String code, Object... keysAndValues) throws Exception {
		JSONObject body = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return call(session, code, body);
	}

	private static JSONObject call(String session, String code, JSONObject body) throws Exception {
		JSONObject head = new JSONObject().put("code", code).put("session", session).put("request", "1").put("media_id", "SGA1");
		byte[] post = ("tr=" + URLEncoder.encode(new JSONObject().put("head", head).put("body", body).toString(), "UTF-8")).getBytes("UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL("http://msg.service.example/request.json").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(post);
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) reply.write(b, 0, n);
		}
		JSONObject r = new JSONObject(reply.toString("UTF-8"));
		String error = r.getJSONObject("head").optString("error");
		if (!error.isEmpty()) throw new IllegalStateException(code + ": " + error + " " + r.getJSONObject("head").optString("message"));
		return r.getJSONObject("body");
	}
}
