package jp.valdefen.util;

import android.app.Activity;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * HTTP defaults of the app's requests (HttpPostAsyncTask).
 */
public class HTTP {

	public static final int CONNECT_TIMEOUT_MILLIS = 15000;
	public static final int READ_TIMEOUT_MILLIS = 30000;

	/**
	 * Keeps the game server's cookies across requests.
	 */
	public static void setup(Activity activity) {
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager());
		}
	}
}
