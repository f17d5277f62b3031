package standin;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the stand-in servers know: the data files in stubs/data (read once at start) and the state
 * they build while running (users, sessions, friends, items, mails, orders), kept in memory for the
 * life of the process. Every service call and chat login runs under the lock of this class.
 */
public final class State {
	public static JSONObject config, catalog;
	public static final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Every SMS and mail the service "sent", also printed to the log. */
	public static final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
	static final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
	static final Map<String, String> mailLinks = new HashMap<String, String>();
	static final List<JSONObject> feedback = new ArrayList<JSONObject>();
	static final Map<String, Integer> sold = new HashMap<String, Integer>();
	static final SecureRandom random = new SecureRandom();

	public static final class User {
		public final String id;
		String secret = "", session = "", device = "";
		boolean passed;
		/** Profile strings as MyInfo stores them (account, password as MD5, phone_keyword, name, ink...). */
		final JSONObject p = new JSONObject();
		public final Set<String> friends = new LinkedHashSet<String>(), blocked = new LinkedHashSet<String>(),
				hidden = new HashSet<String>(), contacts = new HashSet<String>(), items = new LinkedHashSet<String>();
		/** category -> {item_id, resource_id} */
		final Map<String, String[]> equip = new HashMap<String, String[]>();
		public final List<JSONObject> mails = new ArrayList<JSONObject>(), buys = new ArrayList<JSONObject>();

		User(String id) {
			this.id = id;
		}

		public String get(String key) {
			return p.optString(key);
		}

		void set(String key, Object value) {
			put(p, key, String.valueOf(value));
		}

		int num(String key) {
			return toInt(get(key), 0);
		}

		String chatPassword() {
			return get("password").length() > 0 ? get("password") : secret;
		}

		void give(String itemId) {
			items.add(itemId);
			String category = item(itemId).optString("category");
			if (!equip.containsKey(category) && (category.equals("TELLER") || category.equals("BACKGROUND"))) equip.put(category, new String[] {itemId, packs(itemId).get(0)});
		}

		String[] equipped(String category) {
			String[] e = equip.get(category);
			return e == null ? new String[] {"", ""} : e;
		}

		/** The eight keys every friend list row carries. */
		JSONObject friend() {
			String[] t = equipped("TELLER");
			return o("user_id", id, "phone_keyword", get("phone_keyword"), "account", get("account"), "name", get("name"),
					"memo", get("memo"), "equip_item_id", t[0], "expression_id", t[1], "expression_url", packUrl(t[1]));
		}

		/** Everything MyInfo stores from SYST0004. */
		void info(JSONObject out) {
			for (Iterator<String> i = p.keys(); i.hasNext();) {
				String k = i.next();
				if (!k.equals("password")) put(out, k, p.opt(k));
			}
			String[] t = equipped("TELLER"), b = equipped("BACKGROUND");
			put(out, "equip_item_id", t[0]);
			put(out, "expression_id", t[1]);
			put(out, "expression_url", packUrl(t[1]));
			put(out, "background_id", b[1]);
			put(out, "background_url", packUrl(b[1]));
		}
	}

	static synchronized void load() throws Exception {
		if (config != null) return;
		File dir = dataDir();
		config = json(new File(dir, "config.json"));
		catalog = json(new File(dir, "catalog.json"));
		JSONArray list = json(new File(dir, "users.json")).getJSONArray("users");
		for (JSONObject d : objects(list)) {
			User u = newUser(d.getString("user_id"));
			for (Iterator<String> i = d.keys(); i.hasNext();) {
				String k = i.next();
				Object v = d.get(k);
				if (v instanceof JSONArray) continue;
				u.set(k, k.equals("password") ? md5((String) v) : v);
			}
			u.friends.addAll(strings(d.optJSONArray("friends")));
			u.blocked.addAll(strings(d.optJSONArray("blocked")));
			u.contacts.addAll(strings(d.optJSONArray("contacts")));
			for (String item : strings(d.optJSONArray("items"))) u.give(item);
		}
		for (JSONObject d : objects(list)) {
			for (JSONObject m : objects(d.optJSONArray("mails"))) {
				mail(users.get(m.getString("from")), users.get(d.getString("user_id")), m.getString("title"),
						m.getString("message"), m.getJSONArray("data_list"));
			}
		}
		log("data", "loaded " + dir + ": " + users.size() + " users, " + catalog.getJSONObject("packs").length() + " element packs");
	}

	static File dataDir() {
		String d = System.getProperty("standin.data");
		if (d != null) return new File(d);
		for (File f = new File("").getAbsoluteFile(); f != null; f = f.getParentFile()) {
			if (new File(f, "stubs/data/config.json").isFile()) return new File(f, "stubs/data");
		}
		throw new IllegalStateException("stubs/data not found: run from the project or set -Dstandin.data");
	}

	static User newUser(String id) throws JSONException {
		User u = new User(id == null ? "u" + rnd(8).toLowerCase() : id);
		JSONObject start = config.getJSONObject("new_user");
		for (Iterator<String> i = start.keys(); i.hasNext();) {
			String k = i.next();
			u.set(k, start.get(k));
		}
		u.set("user_id", u.id);
		String code;
		do code = rnd(6); while (byField("recommend_code", code) != null);
		u.set("recommend_code", code);
		for (String item : strings(catalog.getJSONArray("default_items"))) u.give(item);
		users.put(u.id, u);
		return u;
	}

	static User byField(String key, String value) {
		if (value == null || value.isEmpty()) return null;
		for (User u : users.values()) {
			if (value.equalsIgnoreCase(u.get(key))) return u;
		}
		return null;
	}

	static User bySession(String session) {
		if (session == null || session.isEmpty()) return null;
		for (User u : users.values()) {
			if (session.equals(u.session)) return u;
		}
		return null;
	}

	static void remove(User u) {
		users.remove(u.id);
		for (User o : users.values()) {
			o.friends.remove(u.id);
			o.blocked.remove(u.id);
			o.hidden.remove(u.id);
		}
	}

	/** A gift mail as MAIL0000 lists it; accept_flags "1" until accepted. */
	public static void mail(User from, User to, String title, String message, JSONArray data) {
		String[] t = from.equipped("TELLER");
		to.mails.add(0, o("mail_id", "m" + rnd(10), "title", title, "message", message, "sender_name", from.get("name"),
				"sender_expression_id", t[1], "sender_expression_url", packUrl(t[1]), "date", "" + System.currentTimeMillis(),
				"accept_flags", "1", "data_list", data));
	}

	/** A text the service would send by SMS or mail: logged, and kept in outbox. */
	static void send(String how, String to, String text) {
		outbox.add(how + " " + to + " " + text);
		log(how, "to " + to + ": " + text);
	}

	static void log(String who, String text) {
		System.out.println("[standin " + who + "] " + text);
	}

	// catalog

	static JSONObject item(String id) {
		JSONObject it = catalog.optJSONObject("items").optJSONObject(id);
		if (it == null) throw new Service.Fail("app.shop.item.error", "Unknown item: " + id);
		return it;
	}

	static List<String> packs(String itemId) {
		return strings(item(itemId).optJSONArray("resources"));
	}

	static JSONArray resources(String itemId) {
		JSONArray a = new JSONArray();
		for (String r : packs(itemId)) a.put(o("resource_id", r, "download_url", packUrl(r)));
		return a;
	}

	static String packUrl(String resourceId) {
		return resourceId.isEmpty() ? "" : config.optString("files_url") + "/element/" + resourceId + ".zip";
	}

	static String image(String name) {
		return config.optString("files_url") + "/image/" + name + ".png";
	}

	// small helpers

	static JSONObject json(File f) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}

	static JSONObject o(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static List<JSONObject> objects(JSONArray a) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
		}
		return l;
	}

	static List<String> strings(JSONArray a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.optString(i));
		return l;
	}

	static int toInt(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Letters and digits that read unambiguously; never '=', '&', '#' or spaces (see the chat login). */
	static String rnd(int n) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder b = new StringBuilder();
		while (b.length() < n) b.append(chars.charAt(random.nextInt(chars.length())));
		return b.toString();
	}

	static String uuid() {
		return UUID.randomUUID().toString();
	}
}
