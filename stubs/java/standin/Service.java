package standin;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the JSON service at http://msg.service.example/request.json: POST body
 * tr=&lt;URL-encoded {head, body}&gt;, plain JSON reply with head.code and head.request echoed. Each
 * area's codes live in their own Service* file and register here. Also serves the links that the
 * service's mails carry (GET /verify/&lt;token&gt;) and, for the phone network, the last SMS sent to a
 * number (GET /sms/&lt;number&gt;).
 */
final class Service implements Http.Handler {
	interface Code {
		void run(Call c) throws Exception;
	}

	/** An error reply: head.error and head.message. */
	static final class Fail extends RuntimeException {
		final String error;

		Fail(String error, String message) {
			super(message);
			this.error = error;
		}
	}

	static final class Call {
		final JSONObject head, body, rhead, out = new JSONObject();
		State.User me;

		Call(JSONObject head, JSONObject body, JSONObject rhead) {
			this.head = head;
			this.body = body;
			this.rhead = rhead;
		}

		String s(String key) {
			return body.optString(key).trim();
		}

		List<JSONObject> list(String key) {
			return State.objects(body.optJSONArray(key));
		}

		void put(String key, Object value) {
			State.put(out, key, value);
		}

		void message(String text) {
			State.put(rhead, "message", text);
		}

		/** One page of rows under key, from nextkey (an index) on, count rows; nextkey "" at the end. */
		void page(String key, List<JSONObject> rows) {
			int from = Math.max(0, State.toInt(s("nextkey"), 0)), to = Math.min(rows.size(), from + Math.max(1, State.toInt(s("count"), 10)));
			JSONArray a = new JSONArray();
			for (int i = from; i < to; i++) a.put(rows.get(i));
			put(key, a);
			put("nextkey", to < rows.size() ? "" + to : "");
		}
	}

	static final Map<String, Code> codes = new HashMap<String, Code>();
	static final Set<String> open = new HashSet<String>();

	static void on(String code, boolean needsSession, Code c) {
		codes.put(code, c);
		if (!needsSession) open.add(code);
	}

	static Fail fail(String error, String message) {
		return new Fail(error, message);
	}

	static {
		ServiceStart.register();
		ServiceSetup.register();
		ServiceFriends.register();
		ServiceShop.register();
	}

	public void handle(Http r) throws Exception {
		if (r.path.startsWith("/verify/")) {
			synchronized (State.class) {
				State.User u = State.users.get(State.mailLinks.remove(r.path.substring(8)));
				if (u != null) u.set("email_validation", "1");
				r.text(u == null ? 404 : 200, u == null ? "This link is no longer valid." : "Your e-mail address is confirmed.");
			}
			return;
		}
		if (r.path.startsWith("/sms/")) {
			// stands in for the phone network: the last SMS sent to the number reaches its phone here
			String number = r.path.substring(5);
			for (int i = State.outbox.size() - 1; i >= 0; i--) {
				String[] sent = State.outbox.get(i).split(" ", 4);
				if (sent[0].equals("SMS") && sent[2].equals(number)) {
					r.text(200, sent[3]);
					return;
				}
			}
			r.text(404, "No SMS");
			return;
		}
		if (!r.path.startsWith("/request.json")) {
			r.text(404, "Not found");
			return;
		}
		String tr = "";
		for (String pair : new String(r.body, "ISO-8859-1").split("&")) {
			if (pair.startsWith("tr=")) tr = URLDecoder.decode(pair.substring(3), "UTF-8");
		}
		JSONObject req;
		try {
			req = new JSONObject(tr);
		} catch (Exception e) {
			req = new JSONObject();
		}
		r.send(200, "application/json;charset=utf-8", call(req).toString().getBytes("UTF-8"));
	}

	static JSONObject call(JSONObject req) {
		JSONObject head = req.optJSONObject("head"), body = req.optJSONObject("body");
		if (head == null) head = new JSONObject();
		String code = head.optString("code");
		JSONObject rhead = State.o("code", code, "request", head.optString("request"), "session", head.optString("session"),
				"handle", head.optString("handle"), "error", "", "region", State.config.optString("region"));
		Call c = new Call(head, body == null ? new JSONObject() : body, rhead);
		try {
			synchronized (State.class) {
				Code run = codes.get(code);
				if (run == null) throw fail("app.system.code.error", "Unknown service code: " + code);
				if (!open.contains(code) && (c.me = State.bySession(head.optString("session"))) == null) {
					throw fail("app.system.session.invalid.error", "Your session has ended. Please sign in again.");
				}
				run.run(c);
			}
		} catch (Fail f) {
			State.put(rhead, "error", f.error);
			State.put(rhead, "message", f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			State.put(rhead, "error", "app.system.error");
			State.put(rhead, "message", "The service failed: " + e);
		}
		String line = code + (c.me != null ? " " + c.me.id : "") + " " + c.body + " -> " + rhead.optString("error") + " " + c.out;
		State.log("service", line.length() > 300 ? line.substring(0, 300) + "..." : line);
		return State.o("head", rhead, "body", c.out);
	}
}
