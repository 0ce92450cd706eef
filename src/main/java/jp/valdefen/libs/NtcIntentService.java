package jp.valdefen.libs;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Started with the app: clears the notifications the app posted earlier.
 */
public class NtcIntentService extends IntentService {

	public NtcIntentService() {
		super("NtcIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
