package standin;

import static standin.Service.fail;
import static standin.Service.on;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.State.User;

/** Service codes of the friends screens: friend and block lists, contact matching, recommendations, add, hide, find, block. */
final class ServiceFriends {
	static void register() {
		on("FRND0000", true, c -> c.put("friend_list", rows("BLOCK".equals(c.s("flags")) ? c.me.blocked : c.me.friends)));
		// contact sync: the phone keywords of my contacts; their users become my friends (the new ones are answered)
		on("FRND0001", true, c -> {
			List<String> added = new ArrayList<String>();
			for (JSONObject row : c.list("friend_list")) {
				String phone = State.digits(row.optString("phone_keyword"));
				c.me.contacts.add(phone);
				User u = State.byField("phone_keyword", phone);
				if (u != null && u != c.me && !c.me.blocked.contains(u.id) && c.me.friends.add(u.id)) added.add(u.id);
			}
			c.put("friend_list", rows(added));
		});
		on("FRND0002", true, c -> c.put("friend_list", rows(recommended(c.me))));
		on("FRND0003", true, c -> {
			User u = user(c);
			c.me.blocked.remove(u.id);
			c.me.hidden.remove(u.id);
			c.me.friends.add(u.id);
			c.message(u.get("name") + " is now your friend.");
		});
		on("FRND0004", true, c -> c.me.hidden.add(user(c).id));
		// find by account id: only users who allow it (id_finding "1")
		on("FRND0005", true, c -> {
			User u = State.byField("account", c.s("friend_account"));
			if (u == null || u == c.me || !"1".equals(u.get("id_finding"))) throw fail("app.friend.search.error", "No user with this ID was found.");
			JSONObject f = u.friend();
			for (String k : State.strings(f.names())) c.put(k, f.get(k));
			c.put("already_friend", c.me.friends.contains(u.id) ? "1" : "0");
		});
		on("FRND0007", true, c -> {
			User u = user(c);
			boolean block = "BLOCK".equals(c.s("action"));
			if (!block && !"CLEAR".equals(c.s("action"))) throw fail("app.friend.action.error", "Unknown action: " + c.s("action"));
			(block ? c.me.friends : c.me.blocked).remove(u.id);
			(block ? c.me.blocked : c.me.friends).add(u.id);
			c.message(u.get("name") + (block ? " was blocked." : " was unblocked."));
		});
	}

	/** Users who have my phone in their contacts or me as a friend, and whom I have not added, blocked or hidden. */
	static List<String> recommended(User me) {
		List<String> ids = new ArrayList<String>();
		for (User u : State.users.values()) {
			boolean knows = u.friends.contains(me.id) || !me.get("phone_keyword").isEmpty() && u.contacts.contains(me.get("phone_keyword"));
			if (knows && u != me && !me.friends.contains(u.id) && !me.blocked.contains(u.id) && !me.hidden.contains(u.id)) ids.add(u.id);
		}
		return ids;
	}

	static JSONArray rows(Collection<String> ids) {
		JSONArray a = new JSONArray();
		for (String id : ids) {
			if (State.users.containsKey(id)) a.put(State.users.get(id).friend());
		}
		return a;
	}

	static User user(Service.Call c) {
		User u = State.users.get(c.s("friend_user_id"));
		if (u == null || u == c.me) throw fail("app.friend.user.error", "This user does not exist.");
		return u;
	}
}
