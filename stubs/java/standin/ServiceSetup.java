package standin;

import static standin.Service.fail;
import static standin.Service.on;
import static standin.State.o;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.State.User;

/** Service codes of the settings screens: profile, items, notices, gifts, rewards, e-mail account, log out, withdraw, feedback. */
final class ServiceSetup {
	static final String[] PROFILE = {"phone_keyword", "account", "password", "name", "memo", "id_finding", "facebook_id"};

	static void register() {
		// profile update: any of the keys below; the reply echoes the seven fields MyInfo stores
		on("SYST0005", true, c -> {
			User u = c.me;
			if (c.body.has("name")) {
				if (c.s("name").isEmpty()) throw fail("app.system.name.error", "Please enter a name.");
				u.set("name", c.s("name"));
			}
			if (c.body.has("memo")) u.set("memo", c.s("memo"));
			if (c.body.has("id_finding")) u.set("id_finding", "1".equals(c.s("id_finding")) ? "1" : "0");
			if (c.body.has("account")) {
				freeAccount(c.s("account"), u);
				u.set("account", c.s("account"));
				u.set("email_validation", "0");
			}
			if (c.body.has("password")) {
				if (c.s("password").length() != 32) throw fail("app.system.password.error", "The password was not sent as expected.");
				u.set("password", c.s("password").toLowerCase());
			}
			if (c.body.has("phone_keyword")) {
				String phone = State.digits(c.s("phone_keyword"));
				if (phone.isEmpty()) throw fail("app.system.phone.error", "Please enter your phone number.");
				User old = State.byField("phone_keyword", phone);
				if (old != null && old != u) old.set("phone_keyword", "");
				u.set("phone_keyword", phone);
			}
			for (String f : PROFILE) c.put(f, u.get(f));
			c.message("Your profile was saved.");
		});
		on("SYST0006", true, c -> {
			JSONArray list = new JSONArray();
			for (String id : c.me.items) {
				JSONObject it = State.item(id);
				String[] e = c.me.equipped(it.getString("category"));
				list.put(o("item_id", id, "category", it.get("category"), "name", it.get("name"), "description", it.get("description"),
						"artist", it.get("artist"), "thumbnail_url", State.image(id), "equip", e[0].equals(id) ? "1" : "0",
						"equip_resource_id", e[0].equals(id) ? e[1] : "", "resource_list", State.resources(id)));
			}
			c.put("item_list", list);
		});
		on("SYST0007", true, c -> c.put("buy_list", new JSONArray(c.me.buys)));
		on("SYST0008", true, c -> {
			if (recommender(c.s("recommend_code")) == c.me) throw fail("app.system.recommend.error", "That is your own recommend code.");
			if (!reward(c, c.me, "RECOMMEND")) throw fail("app.system.recommend.error", "You have already entered a recommend code.");
		});
		// e-mail verification: mails a link; following it marks email_validation
		on("SYST0009", true, c -> {
			if (c.me.get("account").isEmpty() || !c.me.get("account").equalsIgnoreCase(c.s("email"))) {
				throw fail("app.system.email.error", "Please create your e-mail account first.");
			}
			String token = State.rnd(20);
			State.mailLinks.put(token, c.me.id);
			State.send("MAIL", c.s("email"), "Confirm your e-mail address: " + State.config.optString("service_url") + "/verify/" + token);
			c.message("A confirmation mail was sent to " + c.s("email") + ".");
		});
		on("SYST0010", false, c -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject n : State.objects(State.config.getJSONArray("notices"))) {
				rows.add(o("notice_id", n.get("notice_id"), "title", n.get("title"), "date", n.get("date")));
			}
			c.page("notice_list", rows);
		});
		on("SYST0011", false, c -> {
			for (JSONObject n : State.objects(State.config.getJSONArray("notices"))) {
				if (n.getString("notice_id").equals(c.s("notice_id"))) {
					c.put("contents_type", n.get("contents_type"));
					c.put("contents", n.get("contents"));
					return;
				}
			}
			throw fail("app.system.notice.error", "This notice no longer exists.");
		});
		// duplication check; the create-account screen shows the message when the address is taken
		on("SYST0012", false, c -> {
			boolean taken = State.byField("account", c.s("account")) != null;
			c.put("duplication", taken ? "1" : "0");
			if (taken) c.message("This e-mail address is already in use.");
		});
		on("SYST0013", true, c -> {
			if (c.s("contents").isEmpty()) throw fail("app.system.feedback.error", "Please write your message.");
			JSONObject f = o("user_id", c.me.id, "type", c.s("type"), "device_type", c.s("device_type"), "device_os", c.s("device_os"),
					"contents", c.s("contents"), "date", "" + System.currentTimeMillis());
			State.feedback.add(f);
			State.log("feedback", f.toString());
			c.message("Thank you. Your message was sent.");
		});
		// log out: also sent right after a withdrawal (SYST0015), whose user and session are gone by then
		on("SYST0014", false, c -> {
			User u = State.bySession(c.head.optString("session"));
			if (u != null) {
				u.session = "";
				u.secret = "";
			}
			c.message("You are logged out.");
		});
		on("SYST0015", true, c -> {
			if (!c.me.chatPassword().equals(c.s("password"))) throw fail("app.system.password.error", "The password is incorrect.");
			State.remove(c.me);
			State.log("withdraw", c.me.id + " reason " + c.s("reason"));
			c.message("Your account was deleted.");
		});
		on("SYST0021", false, c -> {
			JSONArray list = State.config.getJSONObject("codes").optJSONArray(c.s("common_code_id"));
			if (list == null) throw fail("app.system.code.list.error", "Unknown code list: " + c.s("common_code_id"));
			c.put("code_list", list);
		});
		on("SYST0023", true, c -> {
			String item = c.s("item_id"), res = c.s("resource_id");
			if (!c.me.items.contains(item) || !State.packs(item).contains(res)) throw fail("app.system.item.error", "You do not own this item.");
			c.me.equip.put(State.item(item).getString("category"), new String[] {item, res});
			c.message("Now in use: " + State.item(item).getString("name") + ".");
		});
		on("SYST0024", true, c -> {
			if (!c.me.get("account").isEmpty()) throw fail("app.system.account.error", "You already have an e-mail account.");
			if (!c.s("account").contains("@") || c.s("password").length() != 32) throw fail("app.system.account.error", "Please enter an e-mail address and a password.");
			freeAccount(c.s("account"), c.me);
			c.me.set("account", c.s("account"));
			c.me.set("password", c.s("password").toLowerCase());
			c.me.set("email_validation", "0");
			c.message("Your e-mail account " + c.s("account") + " was created.");
		});
		on("SYST0026", true, c -> {
			if (c.me.get("account").isEmpty()) throw fail("app.system.account.error", "Please create your e-mail account first.");
			State.send("MAIL", c.me.get("account"), "Your verification code is " + c.s("verification_code") + ".");
			c.message("A verification code was sent to " + c.me.get("account") + ".");
		});
		on("MAIL0000", true, c -> c.page("mail_list", c.me.mails));
		// accept a gift: ink and cash are added, items become owned
		on("MAIL0001", true, c -> {
			for (JSONObject m : c.me.mails) {
				if (!m.getString("mail_id").equals(c.s("mail_id"))) continue;
				if (!"1".equals(m.getString("accept_flags"))) throw fail("app.mail.accepted.error", "This gift was already accepted.");
				for (JSONObject d : State.objects(m.getJSONArray("data_list"))) {
					String type = d.getString("type");
					if (type.equals("INK") || type.equals("CASH")) {
						c.me.set(type.toLowerCase(), c.me.num(type.toLowerCase()) + State.toInt(d.optString("amount"), 0));
					} else {
						c.me.give(d.getString("item_id"));
					}
				}
				State.put(m, "accept_flags", "0");
				c.message("You accepted the gift \"" + m.getString("title") + "\".");
				return;
			}
			throw fail("app.mail.error", "This gift no longer exists.");
		});
		on("REWD0000", true, c -> {
			if (!c.s("reward_type").matches("FACEBOOK_LIKE|STORE_REVIEW")) throw fail("app.reward.error", "Unknown reward: " + c.s("reward_type"));
			if (!reward(c, c.me, c.s("reward_type"))) c.message("You have already received this reward.");
		});
	}

	static void freeAccount(String account, User u) {
		User other = State.byField("account", account);
		if (!account.contains("@")) throw fail("app.system.email.error", "Please enter a valid e-mail address.");
		if (other != null && other != u) throw fail("app.system.account.duplication.error", "This e-mail address is already in use.");
	}

	static User recommender(String code) {
		User r = State.byField("recommend_code", code);
		if (r == null) throw fail("app.system.recommend.error", "No user has the recommend code " + code + ".");
		return r;
	}

	/** Gives a reward from config.json once per user (its flag), with head.reward delivered as its data says (ink dialog or toast). */
	static boolean reward(Service.Call c, User u, String type) throws Exception {
		JSONObject r = State.config.getJSONObject("rewards").getJSONObject(type);
		if ("1".equals(u.get(r.getString("flag")))) return false;
		u.set(r.getString("flag"), "1");
		u.set("ink", u.num("ink") + r.getInt("ink"));
		JSONObject entry = o("reward_delivery", r.getString("delivery"), "reward_message", r.getString("message"),
				"reward_list", new JSONArray().put(o("reward_name", "INK", "reward_volume", "" + r.getInt("ink"))));
		State.put(c.rhead, "reward", new JSONArray().put(entry));
		c.message(r.getString("message"));
		return true;
	}
}
