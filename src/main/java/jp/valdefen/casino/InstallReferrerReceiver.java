package jp.valdefen.casino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the install referrer that Google Play broadcasts after the install (first one only).
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		((ValdefenApplication)context.getApplicationContext()).getConfig().setReferrerAtInstalled(intent.getStringExtra("referrer"));
	}
}
