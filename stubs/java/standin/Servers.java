package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in servers on this machine: the JSON service on port 80 (Service) and the chat
 * server on port 8787 (Chat), at the addresses stubs/hosts gives their host names (127.0.0.1), over one in-memory State read from stubs/data. The app's
 * host names reach them through stubs/hosts (-Djdk.net.hosts.file).
 */
public final class Servers {
	public static final int SERVICE_PORT = 80, CHAT_PORT = 8787;

	public static void main(String[] args) throws Exception {
		ensureRunning();
		State.log("servers", "running; stop with Ctrl-C");
		Thread.currentThread().join();
	}

	/** Starts each server in this process unless something already listens on its port. */
	public static synchronized void ensureRunning() {
		try {
			State.load();
			Chat.packs();
			start("msg.service.example", SERVICE_PORT, new Service());
			start("im-server.example", CHAT_PORT, new Chat());
		} catch (Exception e) {
			throw new IllegalStateException("stand-in servers did not start", e);
		}
	}

	/** The user's next chat message is lost and the user's connection drops with it. */
	public static void loseNextMessage(String user) {
		Chat.losing.add(user);
	}

	/** Listens on the address that the hosts file gives the app's host name. */
	private static void start(String host, int port, Http.Handler handler) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
		try (Socket s = new Socket()) {
			s.connect(address, 500);
			return;
		} catch (Exception free) {
			// nothing listens there yet
		}
		Http.serve(address, handler);
		State.log("servers", handler.getClass().getSimpleName() + " listening on " + address);
	}
}
