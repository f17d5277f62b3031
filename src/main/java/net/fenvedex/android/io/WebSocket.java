/*
 * Client for a WebSocket that frames each text message between a 0x00 and a 0xFF byte. The
 * constructor accepts only the ws scheme. connect opens a TCP socket (default port 80, 20 s
 * timeout), sends an upgrade GET with Host, Origin and any extra headers, and checks the first
 * three reply lines exactly before skipping the rest of the headers. send and recv throw until
 * that handshake succeeds. close clears the flag and closes both streams and the socket, so it
 * needs connect to have run first.
 */
package net.fenvedex.android.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

@SuppressWarnings({"rawtypes", "unchecked"})
public class WebSocket {
	private boolean handshakeComplete = false;
	private InputStream is;
	private Hashtable headers;

	private URI uri;
	private OutputStream os;
	private Socket socket;

	public WebSocket(URI uri) {
		this.uri = uri;
		String protocol = uri.getScheme();
		// A URI with no scheme makes getScheme return null, and this call then throws
		// NullPointerException.
		if (!protocol.equals("ws")) {
			throw new IllegalArgumentException("Unsupported protocol: " + protocol);
		}
	}

	public WebSocket(String uri) throws IllegalArgumentException {
		this(URI.create(uri));
	}

	public void setHeaders(Hashtable headers) {
		this.headers = headers;
	}

	public Socket getSocket() {
		return socket;
	}

	public void connect() throws IOException {
		String host = uri.getHost();
		String path = uri.getPath();

		// fragment is not considered when url is built

		if (path.equals("")) {
			path = "/";
		}

		String query = uri.getQuery();
		if (query != null) {
			path += "?" + query;
		}

		String origin = "http://" + host;

		socket = createSocket();
		os = socket.getOutputStream();

		StringBuffer extraHeaders = new StringBuffer();
		if (headers != null) {
			Enumeration enumeration = headers.keys();
			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				// Each entry is written as "key: value\r\n" in Hashtable order; a key that is not
				// a String fails the cast.
				extraHeaders.append(key + ": " + headers.get(key) + "\r\n");
			}
		}

		// The final empty "\r\n" ends the header block.
		String request =
				"GET " + path + " HTTP/1.1\r\n" + "Upgrade: WebSocket\r\n" + "Connection: Upgrade\r\n" + "Host: " + host
						+ "\r\n" + "Origin: " + origin + "\r\n" + extraHeaders.toString() + "\r\n";
		os.write(request.getBytes());
		os.flush();

		is = socket.getInputStream();

		// checking response code
		String line = readLine(is);
		// These comparisons are exact, so a different reason phrase, header case or header order
		// fails the handshake; readLine has already removed the CR.
		if (!line.equals("HTTP/1.1 101 Web Socket Protocol Handshake")) {
			socket.close();
			throw new IOException("Invalid handshake response");
		}

		line = readLine(is);
		if (!line.equals("Upgrade: WebSocket")) {
			socket.close();
			throw new IOException("Invalid handshake response");
		}

		line = readLine(is);
		if (!line.equals("Connection: Upgrade")) {
			socket.close();
			throw new IOException("Invalid handshake response");
		}

		// skipping other header nodes
		while (!readLine(is).equals(""))
			;

		handshakeComplete = true;
	}

	private String readLine(InputStream in) throws IOException {
		ByteArrayBuffer buf = new ByteArrayBuffer(128);
		int b;
		// Reads one byte at a time up to LF and drops every CR; end of stream closes the socket
		// and throws, so a truncated reply fails connect.
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				socket.close();
				throw new IOException("Network disconnected");
			}
			if (b != '\r') {
				buf.append(b);
			}
		}
		return new String(buf.toByteArray(), "UTF-8");
	}

	private Socket createSocket() throws IOException {
		String scheme = uri.getScheme();
		String host = uri.getHost();

		// getPort returns -1 when the URI has no port, which selects the ws default of 80.
		int port = -1;
		try {
			port = uri.getPort();
		} catch (Exception e) {
		}

		if (port == -1) {
			if (scheme.equals("ws")) {
				port = 80;
			} else {
				throw new IllegalArgumentException("Unsupported scheme");
			}
		}

		InetSocketAddress address = new InetSocketAddress(host, port);

		socket = new Socket();
		// Waits at most 20000 ms to connect; TCP_NODELAY sends small frames without batching
		// delay.
		socket.connect(address, 20000);
		socket.setTcpNoDelay(true);
		socket.setReuseAddress(true);
		return socket;
	}

	public void send(String message) throws IOException {
		if (!handshakeComplete) {
			throw new IllegalStateException("Handshake not complete");
		}

		// A frame is 0x00, the UTF-8 bytes, then 0xFF; "hi" goes out as 00 68 69 FF.
		os.write(0);
		os.write(message.getBytes("UTF-8"));
		os.write(255);
		os.flush();
	}

	public String recv() throws IOException {
		if (!handshakeComplete) {
			throw new IllegalStateException("Handshake not complete");
		}

		int current = is.read();
		if (current < 0) {
			throw new IOException("Network disconnected");
		}

		// check first bit
		if ((current & 0x80) == 128) { // if set skip next frame
			// The length is read base-128, most significant first, while the high bit is set:
			// bytes 0x81 0x05 give 1 then 1*128+5 = 133; a negative total means int overflow.
			int frameLength = 0;
			do {
				current = is.read();
				if (current < 0) {
					throw new IOException("Network disconnected");
				}

				frameLength = frameLength * 128 + (current & 0x7f);
				if (frameLength < 0) {
					throw new IOException("Network disconnected");
				}
			} while ((current & 0x80) == 128);

			// Bytes of the skipped frame are discarded; reading then continues with the bytes that
			// follow, up to the next 0xFF.
			for (int i = 0; i < frameLength; i++) {
				int result = is.read();
				if (result < 0) {
					throw new IOException("Network disconnected");
				}
			}
		}

		// does not support the first bit
		ByteArrayBuffer buf = new ByteArrayBuffer(8192);
		while (true) {
			current = is.read();
			if (current < 0) {
				throw new IOException("Network disconnected");
			}

			if (current == 255) {
				return new String(buf.toByteArray(), "UTF-8");
			}

			// Bytes are collected one by one and decoded as UTF-8 only at the end, so multibyte
			// characters come out whole.
			buf.append((char) current);
		}
	}

	// is and os are null unless connect ran, so calling this first throws NullPointerException.
	public void close() throws IOException {
		this.handshakeComplete = false;
		is.close();
		os.close();
		socket.close();
	}
}
