package jp.valdefen.casino;

import static jp.valdefen.casino.TestSupport.*;

import android.content.Intent;

import jp.valdefen.server.DepositServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, as the README says: the launcher intent opens StartActivity
 * with the storage permission granted, beside the deposit server stand-in, and the run prints
 * each message the game was told.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		DepositServer server = new DepositServer(app().getString(R.string.server_host));
		server.start();
		try {
			Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
			StartActivity activity = launch(launcher);
			System.out.println("Started " + activity.getLocalClassName() + " (" + app().getString(R.string.app_name)
					+ "), game server " + NetworkHelper.getHost());
			for (String message : unityMessages()) {
				System.out.println("game told: " + message);
			}
		} finally {
			server.stop();
		}
	}
}
