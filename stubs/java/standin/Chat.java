/*
 * Serves one HTTP request per connection through handle, which chooses login, WebSocket, upload,
 * element pack, placeholder image or stored upload by path. A login puts a one-use ticket in
 * tickets. The socket request removes that ticket, adds its stream to online, writes any packets
 * queued in waiting, and passes each incoming frame to route. route sends the packet to its
 * receivers or group members, and queues it for known users who are offline unless it is a
 * keepalive. State's class lock guards tickets and the user table, while Chat's class lock guards
 * online, waiting and groups.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the chat server at http://im-server.example:8787: the log-in (GET /session/login/...
 * with Basic user_id:chat password), the draft-75 WebSocket that routes packets by head.receiver
 * and groups, chat media uploads and downloads (/aradon/upload/...), the element pack zips that
 * SYST0018 points to (/element/ID.zip) and placeholder images for every image URL the service
 * hands out (/image/NAME.png).
 */
final class Chat implements Http.Handler {
	static final Map<String, List<OutputStream>> online = new HashMap<String, List<OutputStream>>();
	static final Map<String, List<String>> waiting = new HashMap<String, List<String>>();
	static final Map<String, Set<String>> groups = new HashMap<String, Set<String>>();
	static final Map<String, String> tickets = new HashMap<String, String>();
	static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Users whose next chat message is lost with their connection, as when the network drops while it is sent. */
	static final Set<String> losing = ConcurrentHashMap.newKeySet();
	static final Map<String, String> types = new ConcurrentHashMap<String, String>();

	public void handle(Http r) throws Exception {
		String p = r.path;
		byte[] zip = p.startsWith("/element/") ? packs().get(p.substring(9).replace(".zip", "")) : null;
		if (p.startsWith("/session/login/")) {
			login(r);
		} else if ("websocket".equalsIgnoreCase(r.header("upgrade"))) {
			socket(r);
		} else if (p.startsWith("/aradon/upload/") && r.method.equals("POST")) {
			upload(r, p.substring(15));
		} else if (zip != null) {
			r.send(200, "application/zip", zip);
		} else if (p.startsWith("/image/")) {
			r.send(200, "image/png", png(96, 96, new Color(p.hashCode() & 0xffffff | 0x404040), true));
		} else if (files.containsKey(p)) {
			r.send(200, types.get(p), files.get(p));
		} else {
			r.text(404, "Not found");
		}
	}

	private static void login(Http r) throws Exception {
		String auth = r.header("authorization"), id = "", password = "";
		if (auth.startsWith("Basic ")) {
			String pair = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), "UTF-8");
			id = pair.substring(0, Math.max(0, pair.indexOf(':')));
			password = pair.substring(pair.indexOf(':') + 1);
		}
		String ticket = State.uuid();
		synchronized (State.class) {
			State.User u = State.users.get(id);
			if (u == null || password.isEmpty() || !password.equals(u.chatPassword())) {
				State.log("chat", "login refused for " + id);
				r.text(401, "Unauthorized");
				return;
			}
			tickets.put(ticket, id);
		}
		r.send(200, "application/json", State.o("path", "ws://" + r.header("host") + "/aradon/socket/" + ticket).toString().getBytes("UTF-8"));
	}

	private static void socket(Http r) throws Exception {
		String user;
		synchronized (State.class) {
			user = tickets.remove(r.path.substring(r.path.lastIndexOf('/') + 1));
		}
		if (user == null) {
			r.text(401, "Unknown ticket");
			return;
		}
		r.socket.setSoTimeout(0);
		r.out.write(("HTTP/1.1 101 Web Socket Protocol Handshake\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nWebSocket-Origin: "
				+ r.header("origin") + "\r\nWebSocket-Location: ws://" + r.header("host") + r.path + "\r\n\r\n").getBytes("ISO-8859-1"));
		r.out.flush();
		// the client reads the handshake through a buffer it then drops: frames must come later
		Thread.sleep(200);
		synchronized (Chat.class) {
			sockets(user).add(r.out);
			List<String> queued = waiting.remove(user);
			for (int i = 0; queued != null && i < queued.size(); i++) frame(r.out, queued.get(i));
		}
		State.log("chat", user + " connected");
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Only text frames are read, as in draft 75, where a frame starts with a type byte
			// whose high bit is clear. A frame whose type byte has the high bit set ends the
			// connection here, even though the standard sends such frames length-prefixed and
			// draft 76 uses them for closing.
			for (int c; (c = r.in.read()) >= 0 && (c & 0x80) == 0;) {
				b.reset();
				while ((c = r.in.read()) >= 0 && c != 0xff) b.write(c);
				if (c < 0) break;
				String text = new String(b.toByteArray(), "UTF-8");
				if (!text.contains("\"app.keepalive\"") && losing.remove(user)) break;
				route(user, text);
			}
		} finally {
			synchronized (Chat.class) {
				sockets(user).remove(r.out);
			}
			State.log("chat", user + " disconnected");
		}
	}

	/** Delivers a packet to every id in head.receiver ("@topic" ids to the group's members), stamped with created and msgid. */
	static synchronized void route(String from, String text) throws Exception {
		JSONObject packet = new JSONObject(text), head = packet.optJSONObject("head");
		if (head == null) return;
		String command = head.optString("command"), group = head.optString("aradon");
		boolean keepAlive = command.equals("app.keepalive");
		if (command.equals("aradon.group.add")) {
			Set<String> members = group(group);
			members.add(from);
			for (String id : head.optString("receiver").split(";")) {
				if (!id.isEmpty() && !id.startsWith("@")) members.add(id);
			}
			JSONObject body = packet.optJSONObject("body");
			for (String key : new String[] {"receivers", "incommers"}) {
				for (JSONObject m : State.objects(body == null ? null : body.optJSONArray(key))) {
					if (!m.optString("identifier").isEmpty()) members.add(m.optString("identifier"));
				}
			}
		}
		Set<String> to = new LinkedHashSet<String>();
		for (String id : (keepAlive ? from : head.optString("receiver")).split(";")) {
			if (id.startsWith("@")) {
				to.addAll(group(id));
				to.add(from);
			}
			else if (!id.isEmpty()) to.add(id);
		}
		State.put(head, "created", System.currentTimeMillis());
		State.put(head, "msgid", State.uuid());
		String out = packet.toString();
		for (String id : to) {
			List<OutputStream> sockets = sockets(id);
			if (sockets.isEmpty() && !keepAlive && known(id)) waiting.computeIfAbsent(id, k -> new ArrayList<String>()).add(out);
			for (Iterator<OutputStream> i = sockets.iterator(); i.hasNext();) {
				try {
					frame(i.next(), out);
				} catch (IOException e) {
					i.remove();
				}
			}
		}
		if (command.equals("aradon.group.del")) group(group).remove(from);
		if (!keepAlive) State.log("chat", from + " " + command + " -> " + to);
	}

	private static boolean known(String user) {
		synchronized (State.class) {
			return State.users.containsKey(user);
		}
	}

	private static void frame(OutputStream out, String text) throws IOException {
		out.write(0);
		out.write(text.getBytes("UTF-8"));
		out.write(0xff);
		out.flush();
	}

	private static List<OutputStream> sockets(String user) {
		return online.computeIfAbsent(user, k -> new ArrayList<OutputStream>());
	}

	private static Set<String> group(String id) {
		return groups.computeIfAbsent(id, k -> new LinkedHashSet<String>());
	}

	/** Multipart POST /aradon/upload/USER/UUID: each part is kept under .../UUID/NAME (leniently parsed). */
	private static void upload(Http r, String where) throws Exception {
		String type = r.header("content-type"), boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		String body = new String(r.body, "ISO-8859-1");
		int parts = 0;
		for (String part : body.split("\r?\n?--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0 || part.startsWith("--")) continue;
			String headers = part.substring(0, split), name = find(headers, "(?i)[;\\s]name=\"?([^\";\\r\\n]*)");
			if (name.isEmpty()) continue;
			String key = "/aradon/upload/" + where + "/" + name;
			String t = find(headers, "(?i)content-type:\\s*([^\\r\\n;]+)");
			types.put(key, t.isEmpty() ? "application/octet-stream" : t);
			files.put(key, part.substring(split + 4).getBytes("ISO-8859-1"));
			parts++;
		}
		State.log("chat", "upload " + where + ": " + parts + " parts");
		r.text(parts > 0 ? 200 : 400, parts > 0 ? "OK" : "No parts");
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1).trim() : "";
	}

	// element packs: status.json plus one solid-shape png per texture the status names, STORED so sizes are in the headers

	private static Map<String, byte[]> packs;

	static synchronized Map<String, byte[]> packs() throws Exception {
		if (packs != null) return packs;
		packs = new HashMap<String, byte[]>();
		JSONObject all = State.catalog.getJSONObject("packs");
		for (Iterator<String> i = all.keys(); i.hasNext();) {
			String id = i.next();
			JSONObject pack = all.getJSONObject(id), status = pack.getJSONObject("status");
			Set<String> names = new LinkedHashSet<String>();
			for (String key : new String[] {"textures", "backgrounds", "foregrounds", "elements"}) {
				for (JSONObject t : State.objects(status.optJSONArray(key))) names.add(t.has("svg") ? t.getString("svg") : t.getString("name"));
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.setMethod(ZipOutputStream.STORED);
			entry(zip, "status.json", status.toString().getBytes("UTF-8"));
			Color color = new Color(Integer.parseInt(pack.getString("color"), 16));
			for (String name : names) {
				entry(zip, name, png(status.getInt("width"), status.getInt("height"), color, !"BACKGROUND".equals(status.getString("type"))));
			}
			zip.close();
			packs.put(id, bytes.toByteArray());
		}
		return packs;
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		ZipEntry e = new ZipEntry(name);
		CRC32 crc = new CRC32();
		crc.update(data);
		e.setSize(data.length);
		e.setCompressedSize(data.length);
		e.setCrc(crc.getValue());
		zip.putNextEntry(e);
		zip.write(data);
		zip.closeEntry();
	}

	static byte[] png(int width, int height, Color color, boolean oval) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		if (oval) g.fillOval(0, 0, width, height);
		else g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
