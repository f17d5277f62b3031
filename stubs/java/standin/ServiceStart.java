package standin;

import static standin.Service.fail;
import static standin.Service.on;
import static standin.State.digits;
import static standin.State.o;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.State.User;

/** Service codes of the gate, sign-up, log-in and find-account screens, plus the element look-up and badges. */
final class ServiceStart {
	static void register() {
		// config: versions, market link, resources to drop when the client's resource version is old, popups
		on("SYST0000", false, c -> {
			JSONObject k = State.config;
			for (String f : new String[] {"minimum_version", "lastest_version", "download_url", "resource_version", "popup_list"}) {
				c.put(f, k.get(f));
			}
			if (!k.getString("resource_version").equals(c.s("resource_version"))) c.put("resource_list", k.get("resource_list"));
		});
		// device log-in: a new session and chat password for the head's user_id, on the device it verified;
		// an unknown (withdrawn) user or another device gets the invalid-session error that resets the app
		on("SYST0001", false, c -> {
			User u = State.users.get(c.head.optString("user_id"));
			if (u == null || !u.device.isEmpty() && !u.device.equals(c.s("device_id"))) {
				throw fail("app.system.session.invalid.error", "Please sign in again.");
			}
			u.secret = State.rnd(16);
			session(c, u);
			c.put("password", u.chatPassword());
		});
		// sign up by phone
		on("SYST0002", false, c -> {
			String phone = digits(c.s("signup_key")), name = c.s("nickname"), code = c.s("recommend_code");
			JSONObject terms = State.config.getJSONObject("terms");
			if (!"PHONE".equals(c.s("signup_type")) || phone.isEmpty()) throw fail("app.system.signup.error", "Please verify your phone number first.");
			if (name.isEmpty()) throw fail("app.system.name.error", "Please enter a nickname.");
			if (!terms.getString("terms_id").equals(c.s("terms_id")) || !terms.getString("personal_id").equals(c.s("personal_id"))) {
				throw fail("app.system.terms.error", "Please agree to the current terms.");
			}
			User old = State.byField("phone_keyword", phone);
			if (old != null && !"1".equals(c.s("verification_result"))) throw fail("app.system.phone.duplication.error", "This phone number is already registered.");
			if (!code.isEmpty()) ServiceSetup.recommender(code);
			if (old != null) old.set("phone_keyword", "");
			User u = State.newUser(null);
			u.set("phone_keyword", phone);
			u.set("name", name);
			u.device = c.s("device_id");
			if (!code.isEmpty()) ServiceSetup.reward(c, u, "RECOMMEND");
			session(c, u);
			c.message("Welcome, " + name + "! Your account is ready.");
		});
		on("SYST0003", false, c -> {
			String to = "+" + digits(c.s("country_number")) + " " + digits(c.s("phone_number"));
			if (digits(c.s("phone_number")).isEmpty()) throw fail("app.system.phone.error", "Please enter your phone number.");
			State.send("SMS", to, c.s("message"));
			c.message("A verification code was sent by SMS to " + to + ".");
		});
		on("SYST0004", true, c -> c.me.info(c.out));
		on("SYST0016", false, c -> {
			if ("PHONE".equals(c.s("type"))) {
				User u = State.byField("phone_keyword", digits(c.s("phone_number")));
				if (u == null || u.get("account").isEmpty()) throw fail("app.system.account.error", "No account is registered with this phone number.");
				c.put("account_list", new JSONArray().put(o("account", u.get("account"))));
			} else {
				User u = account(c.s("email"));
				State.send("MAIL", u.get("account"), "Your account is " + u.get("account") + " (" + u.get("name") + ").");
				c.message("We sent your account to " + u.get("account") + ".");
			}
		});
		on("SYST0017", false, c -> {
			User u = account(c.s("email"));
			String password = State.rnd(8).toLowerCase() + "7";
			u.set("password", State.md5(password));
			State.send("MAIL", u.get("account"), "Your temporary password is " + password + ". Please change it after you sign in.");
			c.message("A temporary password was sent to " + u.get("account") + ".");
		});
		// account log-in, step 1: account and MD5 password; the phone check (SYST0025) follows
		on("SYST0020", false, c -> {
			User u = State.byField("account", c.s("account"));
			if (u == null || !u.get("password").equalsIgnoreCase(c.s("password"))) throw fail("app.system.login.error", "The account or password is incorrect.");
			u.passed = true;
			c.put("user_id", u.id);
		});
		// account log-in, step 2: the verified phone; result "1" when it is not the account's phone (it moves here)
		on("SYST0025", false, c -> {
			User u = State.byField("account", c.s("account"));
			if (u == null || !u.passed) throw fail("app.system.login.error", "Please sign in with your account and password first.");
			u.passed = false;
			String phone = digits(c.s("phone_number"));
			boolean same = phone.equals(u.get("phone_keyword"));
			if (!same) {
				User old = State.byField("phone_keyword", phone);
				if (old != null) old.set("phone_keyword", "");
				u.set("phone_keyword", phone);
			}
			u.device = c.s("device_id");
			c.put("result", same ? "0" : "1");
			session(c, u);
		});
		// sign-up phone check: "0" new phone, "3" its user on this device logs in, "1" its user is on another device
		on("SYST0027", false, c -> {
			User u = State.byField("phone_keyword", digits(c.s("phone_number")));
			String device = c.s("device_id");
			if (u != null && (u.device.isEmpty() || u.device.equals(device))) {
				u.device = device;
				c.put("result", "3");
				session(c, u);
			} else {
				c.put("result", u == null ? "0" : "1");
				c.put("user_id", "");
			}
		});
		on("TERM0000", false, c -> {
			JSONObject terms = State.config.getJSONObject("terms");
			for (String f : new String[] {"terms_id", "terms_contents", "personal_id", "personal_contents"}) c.put(f, terms.get(f));
		});
		// element look-up (TTElement): download_url of each known resource_id
		on("SYST0018", false, c -> {
			JSONArray list = new JSONArray();
			for (JSONObject r : c.list("resource_list")) {
				String id = r.optString("resource_id");
				if (State.catalog.getJSONObject("packs").has(id)) list.put(o("resource_id", id, "download_url", State.packUrl(id)));
			}
			c.put("resource_list", list);
		});
		// badges: recommended friends, gifts not yet accepted, notices newer than the last one read
		on("SYST0022", true, c -> {
			int gifts = 0, notices = 0;
			for (JSONObject m : c.me.mails) gifts += "1".equals(m.optString("accept_flags")) ? 1 : 0;
			for (JSONObject n : State.objects(State.config.getJSONArray("notices"))) {
				notices += n.getString("date").compareTo(c.s("notice_read_date")) > 0 ? 1 : 0;
			}
			c.put("recommend_count", "" + ServiceFriends.recommended(c.me).size());
			c.put("present_count", "" + gifts);
			c.put("notice_count", "" + notices);
		});
	}

	static void session(Service.Call c, User u) {
		u.session = State.uuid();
		c.put("user_id", u.id);
		c.put("session_id", u.session);
	}

	static User account(String email) {
		User u = State.byField("account", email);
		if (u == null) throw fail("app.system.account.error", "No account uses the e-mail address " + email + ".");
		return u;
	}
}
