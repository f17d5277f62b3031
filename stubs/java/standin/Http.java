/*
 * Accepts connections on one daemon thread and handles each on another, parsing the request line,
 * lower-cased headers and a Content-Length body before the handler replies through send or text.
 * The socket closes after one request, and chunked bodies, which HTTP/1.1 allows, are not read.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * A small HTTP/1.1 server: one thread per connection (so an idle connection never
 * blocks another), one request per connection, bodies by Content-Length. The handler gets the raw
 * streams too, which the chat server's WebSocket needs.
 */
final class Http {
	interface Handler {
		void handle(Http r) throws Exception;
	}

	final Socket socket;
	final InputStream in;
	final OutputStream out;
	String method, path;
	final Map<String, String> headers = new HashMap<String, String>();
	byte[] body = new byte[0];

	private Http(Socket s) throws IOException {
		socket = s;
		in = new BufferedInputStream(s.getInputStream());
		out = new BufferedOutputStream(s.getOutputStream());
	}

	static void serve(InetSocketAddress address, final Handler handler) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(address);
		thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						thread(new Runnable() {
							public void run() {
								try {
									s.setSoTimeout(120000);
									Http r = new Http(s);
									if (r.read()) handler.handle(r);
									r.out.flush();
								} catch (Exception e) {
									if (!(e instanceof IOException)) e.printStackTrace();
								} finally {
									try { s.close(); } catch (IOException ignore) {}
								}
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	static void thread(Runnable r) {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		t.start();
	}

	private boolean read() throws IOException {
		String line = line();
		if (line == null || line.isEmpty()) return false;
		String[] parts = line.split(" ");
		method = parts[0];
		path = parts.length > 1 ? parts[1] : "/";
		while ((line = line()) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		String length = headers.get("content-length");
		if (length != null) {
			body = new byte[Integer.parseInt(length)];
			for (int n = 0, got; n < body.length; n += got) {
				if ((got = in.read(body, n, body.length - n)) < 0) throw new IOException("short body");
			}
		}
		return true;
	}

	String line() throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') b.append((char) c);
		}
		return c < 0 && b.length() == 0 ? null : b.toString();
	}

	String header(String name) {
		String v = headers.get(name);
		return v == null ? "" : v;
	}

	void send(int code, String type, byte[] data) throws IOException {
		String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 404 ? "Not Found" : "Bad Request";
		out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(data);
		out.flush();
	}

	void text(int code, String text) throws IOException {
		send(code, "text/plain;charset=utf-8", text.getBytes("UTF-8"));
	}
}
