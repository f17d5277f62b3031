/*
 * Carries one chat packet between the public fields here and a JSON object made of a head section
 * for routing, a body section for content and an optional aradon section. setPacketBuilder() reads
 * an incoming ChatPacketBuilder into the fields, turning absent strings into empty ones, and
 * getPacketBuilder() writes the fields back out. The set...Packet methods prepare special packets
 * and mark the transaction as a poll. Two transactions are equal when sender and request match,
 * and a failed echo is forwarded to the owning client.
 */
package net.fenvedex.net;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.util.ChatPacketBuilder;
import net.fenvedex.net.util.PacketBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatTransaction extends Transaction {

	/**
	 * Command values checked in getPacketBuilder(): invite and exit put groupID into the head's
	 * aradon entry, and badge adds the badge count to the body.
	 */
	public static final String CommandInvite = "aradon.group.add";
	public static final String CommandExit = "aradon.group.del";
	public static final String CommandMessage = "app.message";
	public static final String CommandData = "app.data";
	public static final String CommandBadge = "aradon.badge";

	/**
	 * One participant entry as read from or written to the incommers and receivers arrays; every
	 * field defaults to an empty string.
	 */
	public static class Receiver {

		public String expression = "";
		public String identifier = "";
		public String nickname = "";
		public String account = "";
	}

	public static class Data {

		public String path = "";
		public String key = "";
		public JSONObject thumbnail = null;
		public JSONObject original = null;

		/**
		 * Builds the same object layout that getPacketBuilder() writes under body.data.
		 */
		public JSONObject toJSONObject() {

			JSONObject object = new JSONObject();
			JSONUtil.putSafe(object, "path", path);
			JSONUtil.putSafe(object, "key", key);
			JSONUtil.putSafe(object, "thumbnail", thumbnail);
			JSONUtil.putSafe(object, "original", original);
			return object;
		}
	}

	/**
	 * Kept from the incoming packet so that a reply can reuse them. A non-null head makes
	 * getPacketBuilder() send it unchanged instead of building one from the fields.
	 */
	private JSONObject head;
	private JSONObject aradon;
	/**
	 * When set, getPacketBuilder() returns null and no payload is produced.
	 */
	private boolean connection = false;
	private boolean reply = false;
	private String msgid;
	/**
	 * Decimal text of head.count, left null when the packet has none or it is not a number.
	 */
	private String count;
	private Vector<Receiver> incommers = new Vector<Receiver>();
	private Vector<Receiver> receivers = new Vector<Receiver>();
	/**
	 * Recipient ids, joined with ';' into head.receiver on output.
	 */
	private Vector<String> target = new Vector<String>();
	public String system = null;
	public long created;

	/**
	 * Random for each instance. equals() compares it together with sender, and an incoming packet
	 * replaces it with head.request.
	 */
	private String request = UUID.randomUUID().toString();

	public String command = "";
	public String topicid = "";
	public String groupID = "";
	public String sender = "";
	public String account = "";
	public String nickname = "";
	public String push = "";
	public String sound = "ttas.wav";
	public String message = "";
	public String balloon = "";
	public String code = "";
	public String action = "";
	public String expression = "";
	public String background = "";

	public Data data;
	public int badgeCount;

	public void setConnectionPacket() {

		connection = true;
		setPoll();
	}

	/**
	 * Reusing the other packet's head and aradon keeps the same routing, while the body is still
	 * rebuilt from this object's fields.
	 */
	public void setReplyPacket(ChatTransaction ctr) {

		this.head = ctr.head;
		this.aradon = ctr.aradon;
		setPoll();
	}

	/**
	 * A keep-alive addresses the user to itself and sets system, so head.aradon carries the
	 * keep-alive command as well.
	 */
	public void setKeepAlivePacket(String userKey) {

		this.sender = userKey;
		this.command = "app.keepalive";
		this.system = "app.keepalive";
		this.target.add(userKey);
		setPoll();
	}

	public JSONObject getHead() {

		return head;
	}

	public Vector<Receiver> getIncommers() {

		return incommers;
	}

	public Vector<Receiver> getReceivers() {

		return receivers;
	}

	public Vector<String> getTarget() {

		return target;
	}

	public String getSystem() {

		return system;
	}

	public String getCount() {

		return count;
	}

	public long getCreated() {

		return created;
	}

	public String getRequest() {

		return request;
	}

	public String getMsgid() {

		return msgid;
	}

	@Override
	public void setPacketBuilder(PacketBuilder packetBuilder) throws Exception {

		// A builder of any other type fails here with a ClassCastException.
		ChatPacketBuilder cpb = ((ChatPacketBuilder) packetBuilder);
		JSONObject json = cpb.getJSONObject();
		JSONObject body = JSONUtil.getSafeObject(json, "body");
		head = JSONUtil.getSafeObject(json, "head");
		aradon = JSONUtil.getSafeObject(json, "aradon");

		if (head != null) {
			// Unlike the other head fields, system gets no empty-string default.
			system = JSONUtil.getSafeString(head, "aradon");
			sender = JSONUtil.getSafeString(head, "sender");
			if (sender == null) {
				sender = "";
			}
			topicid = JSONUtil.getSafeString(head, "topicid");
			if (topicid == null) {
				topicid = "";
			}
			request = JSONUtil.getSafeString(head, "request");
			if (request == null) {
				request = "";
			}
			command = JSONUtil.getSafeString(head, "command");
			if (command == null) {
				command = "";
			}
			msgid = JSONUtil.getSafeString(head, "msgid");
			if (msgid == null) {
				msgid = "";
			}
			// A missing or non-numeric count leaves the previous value, which is null for a new
			// object. The same applies to created below, which then stays 0.
			try {
				long temp = head.getLong("count");
				count = "" + temp;
			} catch (Exception e) {
			}

			try {
				created = head.getLong("created");
			} catch (Exception e) {
			}
		}

		if (body != null) {
			groupID = JSONUtil.getSafeString(body, "groupid");
			if (groupID == null) {
				groupID = "";
			}
			account = JSONUtil.getSafeString(body, "account");
			if (account == null) {
				account = "";
			}
			nickname = JSONUtil.getSafeString(body, "nickname");
			if (nickname == null) {
				nickname = "";
			}
			push = JSONUtil.getSafeString(body, "push");
			if (push == null) {
				push = "";
			}
			message = JSONUtil.getSafeString(body, "message");
			if (message == null) {
				message = "";
			}
			balloon = JSONUtil.getSafeString(body, "balloon");
			if (balloon == null) {
				balloon = "";
			}
			code = JSONUtil.getSafeString(body, "code");
			if (code == null) {
				code = "";
			}
			action = JSONUtil.getSafeString(body, "action");
			if (action == null) {
				action = "";
			}
			expression = JSONUtil.getSafeString(body, "expression");
			if (expression == null) {
				expression = "";
			}
			background = JSONUtil.getSafeString(body, "background");
			if (background == null) {
				background = "";
			}

			// Entries are appended to the existing list. A bad entry ends the loop, keeping the
			// entries already read.
			JSONArray array = JSONUtil.getSafeArray(body, "incommers");
			if (array != null) {
				try {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obejct = array.getJSONObject(i);
						Receiver receiver = new Receiver();
						receiver.expression = JSONUtil.getSafeString(obejct,
								"expression");
						if (receiver.expression == null) {
							receiver.expression = "";
						}
						receiver.identifier = JSONUtil.getSafeString(obejct,
								"identifier");
						if (receiver.identifier == null) {
							receiver.identifier = "";
						}
						receiver.nickname = JSONUtil.getSafeString(obejct,
								"nickname");
						if (receiver.nickname == null) {
							receiver.nickname = "";
						}
						receiver.account = JSONUtil.getSafeString(obejct,
								"account");
						if (receiver.account == null) {
							receiver.account = "";
						}
						this.incommers.add(receiver);
					}
				} catch (Exception e) {
				}
			}
			// The same parsing as for incommers, appended to receivers.
			array = JSONUtil.getSafeArray(body, "receivers");
			if (array != null) {
				try {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obejct = array.getJSONObject(i);
						Receiver receiver = new Receiver();
						receiver.expression = JSONUtil.getSafeString(obejct,
								"expression");
						if (receiver.expression == null) {
							receiver.expression = "";
						}
						receiver.identifier = JSONUtil.getSafeString(obejct,
								"identifier");
						if (receiver.identifier == null) {
							receiver.identifier = "";
						}
						receiver.nickname = JSONUtil.getSafeString(obejct,
								"nickname");
						if (receiver.nickname == null) {
							receiver.nickname = "";
						}
						receiver.account = JSONUtil.getSafeString(obejct,
								"account");
						if (receiver.account == null) {
							receiver.account = "";
						}
						receivers.add(receiver);
					}
				} catch (Exception e) {
				}
			}

			// data stays null when the body has no data object, and getPacketBuilder() then omits
			// it.
			JSONObject obejct = JSONUtil.getSafeObject(body, "data");
			if (obejct != null) {
				data = new Data();
				data.path = JSONUtil.getSafeString(obejct, "path");
				if (data.path == null) {
					data.path = "";
				}
				data.key = JSONUtil.getSafeString(obejct, "key");
				if (data.key == null) {
					data.key = "";
				}
				data.thumbnail = JSONUtil.getSafeObject(obejct, "thumbnail");
				data.original = JSONUtil.getSafeObject(obejct, "original");
			}
		}
	}

	public PacketBuilder getPacketBuilder() throws Exception {

		ChatPacketBuilder cpb = null;
		// A connection packet sends no payload, so the caller receives null.
		if (connection == true) {

		} else {
			cpb = new ChatPacketBuilder();

			JSONObject json = new JSONObject();
			JSONObject head = this.head;
			JSONObject body = new JSONObject();

			// The head is built from the fields only when none was copied in from an incoming
			// packet.
			if (head == null) {
				head = new JSONObject();
				// For example, a target list [a, b, c] gives "a;b;c", and an empty list gives an
				// empty string.
				String target = "";
				for (String string : this.target) {
					if (target.length() == 0) {
						target += string;
					} else {
						target += (";" + string);
					}
				}

				if (command != null) {
					if (command.equals(CommandInvite)
							|| command.equals(CommandExit)) {
						JSONUtil.putSafe(head, "aradon", groupID);
					}
				}
				// system, when set, overrides the groupID written for invite or exit.
				if (system != null) {
					JSONUtil.putSafe(head, "aradon", system);
				}

				JSONUtil.putSafe(head, "receiver", target);
				JSONUtil.putSafe(head, "sender", sender);
				JSONUtil.putSafe(head, "topicid", topicid);
				JSONUtil.putSafe(head, "request", request);
				JSONUtil.putSafe(head, "command", command);
			}

			if (command != null) {
				if (command.equals(CommandBadge)) {
					// badgeCount travels as a string under the name key.
					JSONUtil.putSafe(body, "name", "" + badgeCount);
				}
			}

			// The body is always rebuilt from the current fields, even when the head was copied.
			JSONUtil.putSafe(body, "groupid", groupID);
			JSONUtil.putSafe(body, "account", account);
			JSONUtil.putSafe(body, "nickname", nickname);
			JSONUtil.putSafe(body, "push", push);
			JSONUtil.putSafe(body, "sound", sound);
			JSONUtil.putSafe(body, "message", message);
			JSONUtil.putSafe(body, "balloon", balloon);
			JSONUtil.putSafe(body, "code", code);
			JSONUtil.putSafe(body, "action", action);
			JSONUtil.putSafe(body, "expression", expression);
			JSONUtil.putSafe(body, "background", background);

			if (this.data != null) {
				JSONObject data = new JSONObject();
				JSONUtil.putSafe(data, "path", this.data.path);
				JSONUtil.putSafe(data, "key", this.data.key);
				JSONUtil.putSafe(data, "thumbnail", this.data.thumbnail);
				JSONUtil.putSafe(data, "original", this.data.original);
				JSONUtil.putSafe(body, "data", data);
			}

			JSONArray array;
			if (incommers.size() > 0) {
				array = new JSONArray();
				for (Receiver receiver : incommers) {
					JSONObject object = new JSONObject();
					JSONUtil.putSafe(object, "expression", receiver.expression);
					JSONUtil.putSafe(object, "identifier", receiver.identifier);
					JSONUtil.putSafe(object, "nickname", receiver.nickname);
					JSONUtil.putSafe(object, "account", receiver.account);
					array.put(object);
				}
				JSONUtil.putSafe(body, "incommers", array);
			}

			if (incommers.size() > 0) {
				array = new JSONArray();
				for (Receiver receiver : incommers) {
					JSONObject object = new JSONObject();
					JSONUtil.putSafe(object, "expression", receiver.expression);
					JSONUtil.putSafe(object, "identifier", receiver.identifier);
					JSONUtil.putSafe(object, "nickname", receiver.nickname);
					JSONUtil.putSafe(object, "account", receiver.account);
					array.put(object);
				}
				JSONUtil.putSafe(body, "incommers", array);
			}
			// Receivers are written only when the list is non-empty, so an empty list leaves the
			// key out.
			if (receivers.size() > 0) {
				array = new JSONArray();
				for (Receiver receiver : receivers) {
					JSONObject object = new JSONObject();
					JSONUtil.putSafe(object, "expression", receiver.expression);
					JSONUtil.putSafe(object, "identifier", receiver.identifier);
					JSONUtil.putSafe(object, "nickname", receiver.nickname);
					JSONUtil.putSafe(object, "account", receiver.account);
					array.put(object);
				}
				JSONUtil.putSafe(body, "receivers", array);
			}

			// aradon is echoed only when one was read or copied in; it is never built here.
			if (aradon != null) {
				json.put("aradon", aradon);
			}
			json.put("head", head);
			json.put("body", body);

			cpb.setJSONObject(json);
		}

		return cpb;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj instanceof ChatTransaction) {
			ChatTransaction transaction = (ChatTransaction) obj;
			// Both sender and request must be non-null and match. The class-based hashCode from
			// Transaction stays consistent with this, because equal objects share a class.
			if (sender != null && sender.equals(transaction.sender) == true) {
				if (request != null && request.equals(transaction.request) == true) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void echoFailed() {

		// Nothing happens when no client has been attached.
		if (getClient() != null) {
			getClient().onEchoFailed(this);
		}
	}

	Timer echoTimer = null;

	/**
	 * Reports an echo failure when a Timer fires it, running on the Timer's thread.
	 */
	private class Task extends TimerTask {

		@Override
		public void run() {

			echoFailed();
		}

	}

	Task echoTask = null;
}
