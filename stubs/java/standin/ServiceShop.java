package standin;

import static standin.Service.fail;
import static standin.Service.on;
import static standin.State.o;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.State.User;

/** Service codes of the shop: corners, products, buying with ink, gifts, ink packages, orders and receipts. */
final class ServiceShop {
	static void register() {
		on("SHOP0006", true, c -> {
			JSONArray list = new JSONArray();
			for (JSONObject k : State.objects(State.catalog.getJSONArray("corners"))) {
				list.put(o("code", k.get("code"), "name", k.get("name"), "icon_url", State.image("corner_" + k.getString("code")),
						"sort_code_list", State.catalog.get("sorts")));
			}
			c.put("corner_list", list);
		});
		// products of a corner, filtered by search_word, sorted by sort_code (NEW, POPULAR, PRICE), paged
		on("SHOP0000", true, c -> {
			String word = c.s("search_word").toLowerCase();
			final String sort = c.s("sort_code");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject p : State.objects(State.catalog.getJSONArray("products"))) {
				String text = (p.getString("name") + " " + p.getString("artist") + " " + p.getString("description")).toLowerCase();
				if (State.strings(p.getJSONArray("corners")).contains(c.s("corner_code")) && text.contains(word)) rows.add(p);
			}
			Collections.sort(rows, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					if (sort.equals("POPULAR")) return sold(b) - sold(a);
					if (sort.equals("PRICE")) return a.optInt("price") - b.optInt("price");
					return b.optString("date").compareTo(a.optString("date"));
				}
			});
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject p : rows) {
				String id = p.getString("product_id");
				JSONArray items = new JSONArray();
				for (String item : State.strings(p.getJSONArray("items"))) items.put(o("item_id", item));
				out.add(o("product_id", id, "name", p.get("name"), "description", p.get("description"), "artist", p.get("artist"),
						"unit", p.get("unit"), "price", p.get("price"), "title_icon_url", State.image("title_" + id),
						"thumbnail_url", State.image(id), "preview_url", State.image("preview_" + id), "item_list", items));
			}
			c.page("product_list", out);
		});
		// buy: duplication "1" when every item is owned already (unless renewal "1"), else pay and own
		on("SHOP0002", true, c -> {
			JSONObject p = product(c.s("product_id"));
			boolean owned = true;
			for (String item : State.strings(p.getJSONArray("items"))) owned &= c.me.items.contains(item);
			if (owned && !"1".equals(c.s("renewal"))) {
				c.put("duplication", "1");
				return;
			}
			pay(c.me, p, 1);
			for (String item : State.strings(p.getJSONArray("items"))) c.me.give(item);
			c.put("duplication", "0");
			balance(c);
		});
		on("SYST0019", true, c -> {
			JSONArray list = new JSONArray();
			for (JSONObject it : c.list("item_list")) list.put(o("item_id", it.optString("item_id"), "resource_list", State.resources(it.optString("item_id"))));
			c.put("item_list", list);
		});
		// friends' possession of a product's items
		on("SHOP0007", true, c -> {
			List<String> items = State.strings(product(c.s("product_id")).getJSONArray("items"));
			JSONArray list = new JSONArray();
			Set<String> seen = new HashSet<String>();
			for (JSONObject row : c.list("user_list")) {
				User u = State.users.get(row.optString("user_id"));
				if (u == null || !seen.add(u.id)) continue;
				int have = 0;
				for (String item : items) have += u.items.contains(item) ? 1 : 0;
				JSONObject f = u.friend();
				State.put(f, "product_item_count", "" + items.size());
				State.put(f, "possess_count", "" + have);
				list.put(f);
			}
			c.put("user_list", list);
		});
		// gift: pay for every recipient; each gets a gift mail (MAIL0000) holding the product's items
		on("SHOP0008", true, c -> {
			JSONObject p = product(c.s("product_id"));
			List<User> to = new ArrayList<User>();
			for (JSONObject row : c.list("recipient_list")) {
				User u = State.users.get(row.optString("recipient_user_id"));
				if (u == null) throw fail("app.shop.gift.error", "A recipient does not exist.");
				to.add(u);
			}
			if (to.isEmpty()) throw fail("app.shop.gift.error", "Please choose a friend.");
			pay(c.me, p, to.size());
			JSONArray data = new JSONArray();
			for (String item : State.strings(p.getJSONArray("items"))) {
				data.put(o("type", State.item(item).get("category"), "item_id", item, "thumbnail_url", State.image(item), "amount", "1"));
			}
			for (User u : to) State.mail(c.me, u, c.s("title"), c.s("message"), data);
			balance(c);
		});
		on("SHOP0003", true, c -> c.put("cash_list", State.catalog.get("cash")));
		on("SHOP0004", true, c -> {
			cash(c.s("product_id"));
			String number = "O" + System.currentTimeMillis() + State.rnd(4);
			State.orders.put(number, o("user_id", c.me.id, "product_id", c.s("product_id"), "paid", "0"));
			c.put("order_number", number);
		});
		// receipt of a store purchase: credits the package's ink once per order
		on("SHOP0005", true, c -> {
			JSONObject order = State.orders.get(c.s("order_number"));
			if (order == null || !order.getString("user_id").equals(c.me.id)) throw fail("app.shop.order.error", "Unknown order.");
			if (c.s("receipt_data").isEmpty()) throw fail("app.shop.receipt.error", "The payment was not confirmed.");
			JSONObject k = cash(order.getString("product_id"));
			if ("1".equals(order.getString("paid"))) {
				c.message("This order was already credited.");
				return;
			}
			State.put(order, "paid", "1");
			State.put(order, "receipt_data", c.s("receipt_data"));
			c.me.set("ink", c.me.num("ink") + k.getInt("provide_cash"));
			c.me.buys.add(0, o("thumbnail_url", State.image(k.getString("product_id")), "name", k.getString("provide_cash") + " ink",
					"date", "" + System.currentTimeMillis(), "unit", k.get("unit"), "price", k.get("price")));
			c.message(k.getString("provide_cash") + " ink was added.");
		});
	}

	static int sold(JSONObject product) {
		Integer n = State.sold.get(product.optString("product_id"));
		return n == null ? 0 : n;
	}

	static JSONObject product(String id) throws Exception {
		for (JSONObject p : State.objects(State.catalog.getJSONArray("products"))) {
			if (p.getString("product_id").equals(id)) return p;
		}
		throw fail("app.shop.product.error", "This product is no longer sold.");
	}

	static JSONObject cash(String id) throws Exception {
		for (JSONObject k : State.objects(State.catalog.getJSONArray("cash"))) {
			if (k.getString("product_id").equals(id)) return k;
		}
		throw fail("app.shop.product.error", "This ink package is no longer sold.");
	}

	/** Takes price x count in the product's unit (ink or cash) and records the purchase. */
	static void pay(User u, JSONObject p, int count) throws Exception {
		String key = "INK".equals(p.getString("unit")) ? "ink" : "cash";
		int total = p.getInt("price") * count;
		if (u.num(key) < total) throw fail("app.shop.balance.error", "You do not have enough " + key + ".");
		u.set(key, u.num(key) - total);
		State.sold.put(p.getString("product_id"), sold(p) + count);
		u.buys.add(0, o("thumbnail_url", State.image(p.getString("product_id")), "name", p.get("name"),
				"date", "" + System.currentTimeMillis(), "unit", p.get("unit"), "price", "" + total));
	}

	static void balance(Service.Call c) {
		c.put("ink", c.me.get("ink"));
		c.put("cash", c.me.get("cash"));
	}
}
