package jp.valdefen.casino;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Launching the app and reading what the game was told. */
public final class TestSupport {

	private TestSupport() {
	}

	public static ValdefenApplication app() {
		return (ValdefenApplication) RuntimeEnvironment.getApplication();
	}

	/** Launches StartActivity as Android does, with the storage permission granted. */
	public static StartActivity launch(Intent intent) {
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return launchAsIs(intent);
	}

	public static StartActivity launchAsIs(Intent intent) {
		ActivityController<StartActivity> controller = intent == null
				? Robolectric.buildActivity(StartActivity.class)
				: Robolectric.buildActivity(StartActivity.class, intent);
		StartActivity activity = controller.setup().get();
		idle();
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lines the game was told, as "object.method(message)". */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the main looper until the condition holds (background work such as HTTP). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached");
		}
	}

	/** The PlayerPrefs file StartActivity shares with Unity. */
	public static SharedPreferences playerPrefs() {
		return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE);
	}

	/** The latest dialog shown, and still showing. */
	public static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** All texts of a dialog (title, message, buttons), joined by "|". */
	public static String textOf(Dialog dialog) {
		StringBuilder sb = new StringBuilder();
		collectText(dialog.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collectText(View view, StringBuilder sb) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** Presses a button (DialogInterface.BUTTON_*) of an AlertDialog, framework or AppCompat. */
	public static void click(Dialog dialog, int which) {
		View button = dialog instanceof android.app.AlertDialog
				? ((android.app.AlertDialog) dialog).getButton(which)
				: ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
		button.performClick();
		idle();
	}
}
