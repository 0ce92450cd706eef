/*
 * Reads the screen-lock and ad-view flags from boolean resources once, in the constructor; the
 * getters then return those same values for the object's whole life.
 */
package jp.valdefen.casino;

import android.content.Context;

/**
 * Screen and advertisement settings, from res/values/bools.xml.
 */
public class Config {

	private final boolean screenLockMode;
	private final boolean enableAdView;

	public Config(Context context) {
		screenLockMode = context.getResources().getBoolean(R.bool.screen_lock_mode);
		enableAdView = context.getResources().getBoolean(R.bool.enable_ad_view);
	}

	public boolean getScreenLockMode() {
		return screenLockMode;
	}

	public boolean getEnableAdView() {
		return enableAdView;
	}
}
