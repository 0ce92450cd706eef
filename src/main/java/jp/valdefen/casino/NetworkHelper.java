package jp.valdefen.casino;

import android.app.Activity;

/**
 * The game server's addresses. The host is the server_host setting.
 */
public class NetworkHelper {

	private static final String PATH_DEPOSIT_WITH_ACK = "/api/deposit_with_ack";

	private static String host = "";

	public static void init(Activity activity) {
		host = activity.getString(R.string.server_host);
	}

	public static String getHost() {
		return host;
	}

	public static String getUrlForDepositWithAck() {
		return host + PATH_DEPOSIT_WITH_ACK;
	}
}
