/*
 * Exercises StartActivity under Robolectric: startup with and without the storage permission, each
 * permission-result path, deep-link and notification intents, the options menu, the back key and
 * splash removal. Every test launches through TestSupport, which sets the activity up and idles
 * the main looper. Effects are then read from the messages logged under the Unity player's tag,
 * the PlayerPrefs file, shown dialogs and started intents. Shop mode is a static flag in
 * AppHelper, so closeShop clears it after each test and it cannot carry into the next one.
 */
package jp.valdefen.casino;

import static jp.valdefen.casino.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * Used both as the permission list the activity is expected to request and as the names extra
	 * of simulated answers, so each answer matches the request it replies to.
	 */
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * One result per entry of STORAGE; results are parallel to the names array.
	 */
	private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
	private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

	/** Answers the app's pending permission request as the system's permission screen does. */
	private static void answer(StartActivity activity, int[] results) {
		// Takes the oldest started intent not yet read, so each answer consumes one pending
		// request; with none pending, request is null and getAction throws.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
		// Delivering a result for the ACTION_REQUEST_PERMISSIONS intent is how the framework
		// reaches onRequestPermissionsResult, which reads the names and results extras set here.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	@After
	public void closeShop() {
		// The flag is static and outlives the activity, so leaving it on would change
		// quitMenuFollowsShopMode and any later launch.
		AppHelper.setShopMode(false);
	}

	@Test
	public void grantedLaunchCreatesUnityPlayerAndTellsOnStartApp() {
		StartActivity activity = launch(null);
		// The player view must be attached to the UnityLayout container, not only created.
		assertSame(activity.findViewById(R.id.UnityLayout), activity.mUnityPlayer.getParent());
		assertTrue(unityMessages().contains("SingletonCluster.OnStartApp()"));
	}

	@Test
	public void withoutPermissionAsksForStorageAndCreatesNoPlayerUntilGranted() {
		// launchAsIs leaves the permission ungranted, so startup must stop at the request and not
		// build the player.
		StartActivity activity = launchAsIs(null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(PermissionCheckerForUnity.REQUEST_PERMISSION, request.requestCode);
		assertArrayEquals(STORAGE, request.requestedPermissions);
		assertNull(activity.mUnityPlayer);

		// Granting through the result path is what finally creates the player and sends
		// OnStartApp.
		answer(activity, GRANTED);
		assertNotNull(activity.mUnityPlayer);
		assertTrue(unityMessages().contains("SingletonCluster.OnStartApp()"));
	}

	@Test
	public void deniedWithoutRationaleShowsSettingsGuideWhoseOkOpensAppDetails() {
		StartActivity activity = launchAsIs(null);
		// Rationale is not set here, so the denial counts as final and the activity shows the
		// settings guide instead of asking again.
		answer(activity, DENIED);

		Dialog dialog = shownDialog();
		assertTrue(textOf(dialog).contains(PermissionCheckerForUnity.PERMISSION_TITLE));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings intent points at the app's own package through a package: URI.
		assertEquals(Uri.parse("package:jp.valdefen.casino"), settings.getData());
		assertNull(activity.mUnityPlayer);

		// With no player created, a full down and up back press finishes the activity; compare
		// backGoesToTheUnityPlayer, where the player takes it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deniedWithRationaleAsksAgain() {
		StartActivity activity = launchAsIs(null);
		// Set before the denial so the activity re-requests; the second answer below consumes that
		// new request.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
		answer(activity, DENIED);
		// No guide dialog, because the rationale path asks again instead.
		assertNull(shownDialog());
		answer(activity, GRANTED);
		assertNotNull(activity.mUnityPlayer);
	}

	@Test
	public void unityPermissionResultsTellTheGame() {
		StartActivity activity = launch(null);
		// The Unity request code takes a separate branch that reports to the game instead of
		// creating the player.
		activity.requestPermissions(STORAGE, PermissionCheckerForUnity.REQUEST_PERMISSION_UNITY);
		answer(activity, GRANTED);
		activity.requestPermissions(STORAGE, PermissionCheckerForUnity.REQUEST_PERMISSION_UNITY);
		// An empty results array, as an interrupted request returns, must be read as not granted
		// and reported as false.
		answer(activity, new int[0]);
		assertTrue(unityMessages().contains("SingletonCluster.CallbackPermissionForUnity(true)"));
		assertTrue(unityMessages().contains("SingletonCluster.CallbackPermissionForUnity(false)"));
	}

	private static Intent viewIntent(String uri) {
		// Adds the extra a browser sets when it opens a link, so the intent looks like one opened
		// from a web page.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).putExtra("com.android.browser.application_id", "browser");
	}

	@Test
	public void deepLinkStoresAllowedKeyAndTellsPath() {
		// Query k names the PlayerPrefs key and v its value; lt is an allowed key, so 7 is stored
		// under lt and the path lobby is passed to OnStartApp.
		launch(viewIntent("exampleapp://x.app.example/lobby?k=lt&v=7"));
		assertEquals("7", playerPrefs().getString("lt", null));
		assertTrue(unityMessages().contains("SingletonCluster.OnStartApp(lobby)"));
		// A bare host without the browser extra is accepted too, and 8 overwrites the earlier 7.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://app.example/lobby?k=lt&v=8")));
		assertEquals("8", playerPrefs().getString("lt", null));
	}

	@Test
	public void deepLinkWithOtherKeyStoresNothing() {
		// zz is not an allowed key, so nothing is stored under it or under lt.
		launch(viewIntent("exampleapp://x.app.example/lobby?k=zz&v=7"));
		assertFalse(playerPrefs().contains("zz"));
		assertFalse(playerPrefs().contains("lt"));
	}

	@Test
	public void launchAndNewIntentFromNotificationCancelIt() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(app(), "ch").setSmallIcon(R.drawable.icon).build();
		// The tag and id posted here are the same pair the launch intent names in notifyid and
		// notifytag.
		manager.notify("tag", 5, notification);
		launch(viewIntent("coloplcasino://app.example/event?rt=1").putExtra("notifyid", 5).putExtra("notifytag", "tag"));
		// Launching with those extras cancels exactly that notification; the event path is still
		// passed to the game.
		assertNull(shadowOf(manager).getNotification("tag", 5));
		assertTrue(unityMessages().contains("SingletonCluster.OnStartApp(event)"));

		// A fresh activity set up first, so newIntent reaches onNewIntent, which must also cancel
		// the named notification.
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		manager.notify("tag", 6, notification);
		controller.newIntent(new Intent().putExtra("notifyid", 6).putExtra("notifytag", "tag"));
		assertNull(shadowOf(manager).getNotification("tag", 6));
	}

	@Test
	public void quitMenuFollowsShopMode() {
		StartActivity activity = launch(null);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// One item only, reused for both modes by retitling it in onPrepareOptionsMenu.
		assertEquals(1, menu.size());
		MenuItem quit = menu.getItem(0);

		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.menu_quit_app), quit.getTitle().toString());
		// Outside shop mode the item quits, which tells the game ApplicationTerminate.
		assertTrue(activity.onOptionsItemSelected(quit));
		assertTrue(unityMessages().contains("PlayerStatus.ApplicationTerminate()"));

		AppHelper.setShopMode(true);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.menu_purchased_history), quit.getTitle().toString());
		int told = unityMessages().size();
		// In shop mode the same item is still handled (returns true) but sends no message; the
		// count taken before proves it.
		assertTrue(activity.onOptionsItemSelected(quit));
		assertEquals(told, unityMessages().size());
	}

	@Test
	public void backGoesToTheUnityPlayer() {
		StartActivity activity = launch(null);
		// With a player present, both back events are consumed and the activity keeps running.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void removeSplashHidesAndRemovesIt() {
		StartActivity activity = launch(null);
		View splash = activity.findViewById(R.id.splash_view);
		// After this static call the splash is hidden, detached from its parent, and the container
		// is left with no children.
		AppHelper.removeSplash();
		assertEquals(View.INVISIBLE, splash.getVisibility());
		assertNull(splash.getParent());
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.splash_layout)).getChildCount());
	}
}
