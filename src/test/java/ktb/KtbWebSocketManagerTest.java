/*
 * Tests KtbWebSocketManager against a KtbEchoServer on a free local port. Connecting sends an
 * initial JSON whose echo comes back, and receive() returns everything buffered so far, joined
 * with "|", then empties the buffer. A burst of 2000 sends must be read back in order, each
 * exactly once. isConnect reports "1" or "0" as strings. buffered reads the private sock field by
 * reflection so the test can wait for data without consuming it.
 */
package ktb;

import static jp.valdefen.casino.TestSupport.waitFor;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KtbWebSocketManagerTest {

	private KtbEchoServer server;

	@After
	public void stopServer() throws Exception {
		server.stop(1000);
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** What has arrived and not yet been read by receive(). */
	private static String buffered(KtbWebSocketManager manager) throws Exception {
		java.lang.reflect.Field sock = KtbWebSocketManager.class.getDeclaredField("sock");
		sock.setAccessible(true);
		return ((KtbWebSocketManager.KtbWebSocket) sock.get(manager)).receiveData.toString();
	}

	@Test
	public void connectSendsJsonAndReceivesJoinedEchoes() throws Exception {
		int port;
		// Binding port 0 picks a free port; the socket is closed before the echo server binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new KtbEchoServer(port);
		server.start();
		// The server starts asynchronously, so connection attempts are polled until it accepts.
		waitFor(() -> listening(port));

		KtbWebSocketManager manager = new KtbWebSocketManager();
		manager.connect("ws://127.0.0.1:" + port, "{\"room\":1}");
		waitFor(() -> "1".equals(manager.isConnect()));
		waitFor(() -> { try { return !buffered(manager).isEmpty(); } catch (Exception e) { return false; } });
		assertEquals("{\"room\":1}", manager.receive());

		manager.send("a");
		manager.send("b");
		// Both echoes are waited for before reading, so one receive() returns them joined as a|b.
		waitFor(() -> { try { return buffered(manager).equals("a|b"); } catch (Exception e) { return false; } });
		assertEquals("a|b", manager.receive());
		// The previous receive() emptied the buffer, so the next returns "".
		assertEquals("", manager.receive());

		// Messages arriving while receive() runs are each read once, none lost.
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 2000; i++) {
			expected.add("m" + i);
			manager.send("m" + i);
		}
		List<String> read = new ArrayList<>();
		// receive() runs while echoes keep arriving; each call may return several messages joined
		// by "|", so they are split, with a 10-second deadline.
		for (long end = System.currentTimeMillis() + 10000; read.size() < expected.size() && System.currentTimeMillis() < end; ) {
			String received = manager.receive();
			if (!received.isEmpty()) read.addAll(Arrays.asList(received.split("\\|")));
		}
		assertEquals(expected.size(), read.size());
		assertEquals(expected, read);

		server.stop(1000);
		// Stopping the server closes the connection, and isConnect turns to "0".
		waitFor(() -> "0".equals(manager.isConnect()));
	}
}
