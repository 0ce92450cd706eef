package jp.valdefen.casino;

import android.app.Application;

import jp.valdefen.config.Config;

/**
 * The application: holds the one Config of the app.
 */
public class ValdefenApplication extends Application {

	private Config config;

	@Override
	public void onCreate() {
		super.onCreate();
		config = new Config(this);
	}

	public Config getConfig() {
		return config;
	}
}
