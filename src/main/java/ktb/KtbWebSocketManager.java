/*
 * Wraps one WebSocket client: connect opens it and sends a stored JSON string once the handshake
 * completes, incoming text messages are buffered until receive drains them, and isConnect reports
 * "1" while open and "0" before opening or after closing. connect must be called first, since the
 * other methods use sock.
 */
package ktb;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class KtbWebSocketManager {

	class KtbWebSocket extends WebSocketClient {

		public StringBuilder receiveData = new StringBuilder();

		//接続・切断がわかるようにする
		public String IsConnect = "0";

		//接続時に送信するデータ
		private String connectJson;

		public KtbWebSocket(URI serverUri) {
			super(serverUri);
		}

		public KtbWebSocket(URI serverUri, Draft protocolDraft) {
			super(serverUri, protocolDraft);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
				IsConnect = "0";

		}

		@Override
		public void onError(Exception ex) {
		}

		@Override
		public synchronized void onMessage(String message) {
			//データが複数来てもまとめられるように
			Log.e("UnityEnoEno",message);
			// Messages are joined with "|", so "a" then "b" arriving between reads come back as
			// "a|b".
			if(receiveData.length()>0)
			receiveData.append("|");
			receiveData.append(message);

		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			IsConnect = "1";
			send(connectJson);
		}

	}

	private KtbWebSocket sock;

	public void connect(String address,String json) throws Exception {
		// Each call replaces sock with a new client; the previous client is not closed here.
		sock = new KtbWebSocket(new URI(address));
		sock.connectJson = json;
		sock.connect();
	}

	public String isConnect(){
		return sock.IsConnect;
	}

	public void send(String data) {
			sock.send(data);
	}

	public String receive() {

		// Locks the same object whose synchronized onMessage appends, so no message slips in
		// between copying the text and replacing the builder.
		synchronized (sock) {
			String strReceiveData = sock.receiveData.toString();
			sock.receiveData = new StringBuilder();
			return strReceiveData;
		}
	}
}
