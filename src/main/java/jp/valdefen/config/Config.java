package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;

import jp.valdefen.casino.BuildConfig;

/**
 * Application-wide settings: the session, the version code and the install referrer.
 */
public class Config {

	private static final String PREF_NAME = "valdefen_config";
	private static final String KEY_REFERRER_AT_INSTALLED = "referrer_at_installed";

	private final SharedPreferences prefs;
	private final Session session;

	public Config(Context context) {
		prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		session = new Session(context);
	}

	public Session getSession() {
		return session;
	}

	public int getVersionCode() {
		return BuildConfig.VERSION_CODE;
	}

	/**
	 * The install referrer received first; "" until one is received.
	 */
	public String getReferrerAtInstalled() {
		return prefs.getString(KEY_REFERRER_AT_INSTALLED, "");
	}

	/**
	 * Keeps the referrer only the first time one is received; later ones do not replace it.
	 */
	public void setReferrerAtInstalled(String referrer) {
		if (referrer == null || prefs.contains(KEY_REFERRER_AT_INSTALLED)) {
			return;
		}
		prefs.edit().putString(KEY_REFERRER_AT_INSTALLED, referrer).commit();
	}
}
