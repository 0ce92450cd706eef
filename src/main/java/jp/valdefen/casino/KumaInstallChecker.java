/*
 * Keeps the activity passed to Init in a static field.
 */
package jp.valdefen.casino;

import android.app.Activity;

public class KumaInstallChecker {

	private static Activity activity = null;

	public static void Init(Activity parentActivity) {
		activity = parentActivity;
	}
}
