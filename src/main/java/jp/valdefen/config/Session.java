package jp.valdefen.config;

import android.content.Context;

/**
 * The game's session, as the game's scripts keep it in the PlayerPrefs file shared with Unity.
 */
public class Session {

	private static final String KEY_SID = "sid";

	private final Context context;

	public Session(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * @return the session id, "" when none is kept.
	 */
	public String getSid() {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(KEY_SID, "");
	}
}
