/*
 * Robolectric tests of AppHelper's static helpers and of CheatAppsChecker, each run against the
 * StartActivity that TestSupport's launch(null) returns. They check that code dialogs show one at
 * a time and open the expected pages or copy the expected text. They also check which intents
 * start or are skipped, and that device, memory and setting queries answer from their sources. The
 * referrer tests send the install-referrer broadcast to the app's own package, then check what is
 * kept, what is sent to Unity and which page opens. Package-based tests install packages through
 * the shadow package manager before launch.
 */
package jp.valdefen.casino;

import static jp.valdefen.casino.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

	/**
	 * Counts every dialog shown so far in the test, so the assertions compare running totals
	 * rather than open dialogs.
	 */
	private static int shownCount() {
		return ShadowDialog.getShownDialogs().size();
	}

	/**
	 * Pops the next started intent; it is null when nothing was started, which some tests assert.
	 */
	private static Intent nextStarted(StartActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Depth-first search of the view tree that returns the first EditText found, or null if there
	 * is none.
	 */
	private static EditText editTextOf(View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editTextOf(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * The system flag sets FLAG_SYSTEM, which lets tests check that the helpers ignore system
	 * apps.
	 */
	static void installApp(String packageName, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/**
	 * A second quit while the dialog is open shows nothing (count stays 1). A positive click or a
	 * cancel (the back key, with idle so the dismissal runs) lets the next quit show again, giving
	 * 2 and then 3.
	 */
	@Test
	public void quitDialogShowsOnceUntilCancelledOrBackedOut() {
		launch(null);
		AppHelper.quit();
		AppHelper.quit();
		assertEquals(1, shownCount());
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		AppHelper.quit();
		assertEquals(2, shownCount());
		shownDialog().cancel();
		idle();
		AppHelper.quit();
		assertEquals(3, shownCount());
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * The code field is read-only (no key listener), and a clipboard dialog is refused while this
	 * one is open. The neutral button copies the code and toasts. The positive button starts a
	 * chooser around a mail intent whose body is formatted with the code.
	 */
	@Test
	public void invitationCodeCopiesAndMailsTheText() {
		StartActivity activity = launch(null);
		AppHelper.ShowInvitationCodeView("招待", "コードを送ろう", "CODE123");
		Dialog dialog = shownDialog();
		EditText text = editTextOf(dialog.getWindow().getDecorView());
		assertEquals("CODE123", text.getText().toString());
		assertNull(text.getKeyListener());
		AppHelper.ShowClipBoardView("他", "他", "OTHER");
		assertEquals(1, shownCount());

		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("CODE123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(app().getString(R.string.copy_to_clipboard), ShadowToast.getTextOfLatestToast());

		AppHelper.ShowInvitationCodeView("招待", "コードを送ろう", "CODE123");
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app().getString(R.string.invite_mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(String.format(app().getString(R.string.invite_mail_body), "CODE123"), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The clipboard variant hides its positive (mail) button. While it is open, it also blocks the
	 * invitation dialog, the reverse of the previous test.
	 */
	@Test
	public void clipBoardViewCopiesWithoutMail() {
		launch(null);
		AppHelper.ShowClipBoardView("コピー", "説明", "TEXT9");
		android.app.AlertDialog dialog = (android.app.AlertDialog) shownDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		AppHelper.ShowInvitationCodeView("招待", "説明", "CODE123");
		assertEquals(1, shownCount());
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("TEXT9", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/**
	 * Cancelling either code dialog releases the one-at-a-time guard for both kinds, so the shown
	 * count reaches 2 and then 3.
	 */
	@Test
	public void codeDialogsShowAgainAfterTheBackKey() {
		launch(null);
		AppHelper.ShowInvitationCodeView("招待", "説明", "CODE123");
		shownDialog().cancel();
		idle();
		AppHelper.ShowClipBoardView("コピー", "説明", "TEXT9");
		assertEquals(2, shownCount());
		shownDialog().cancel();
		idle();
		AppHelper.ShowInvitationCodeView("招待", "説明", "CODE123");
		assertEquals(3, shownCount());
		click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
	}

	/**
	 * The review dialog opens the store page of the app's own package from its negative button.
	 * The developer-site and other-store dialogs use their positive buttons.
	 */
	@Test
	public void storeAndSiteDialogsOpenTheirPages() {
		StartActivity activity = launch(null);
		AppHelper.goReview();
		click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("market://details?id=jp.valdefen.casino", nextStarted(activity).getDataString());
		AppHelper.goDeveloperSite();
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.url_developer_site), nextStarted(activity).getDataString());
		AppHelper.goGooglePlayKTB();
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=jp.valdefen.ktbnews", nextStarted(activity).getDataString());
	}

	/**
	 * The first calls each start one intent.
	 */
	@Test
	public void intentsStartAndUnhandledUrlOnlyLogs() {
		StartActivity activity = launch(null);
		AppHelper.GoGooglePlayMyself();
		assertEquals("market://details?id=jp.valdefen.casino", nextStarted(activity).getDataString());
		AppHelper.BootBrowserIntent("https://app.example/a");
		assertEquals("https://app.example/a", nextStarted(activity).getDataString());
		AppHelper.openURL("https://app.example/b");
		assertEquals("https://app.example/b", nextStarted(activity).getDataString());
		AppHelper.OpenLocationSetting();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity).getAction());

		// With checkActivities(true) the shadow starts only intents that some activity resolves.
		// An unhandled scheme therefore starts nothing, and openURL returns without throwing.
		shadowOf(app()).checkActivities(true);
		AppHelper.openURL("nohandler://x");
		assertNull(nextStarted(activity));
	}

	/**
	 * Under the ja-rJP qualifier, getLocale gives the country code "JP" rather than the language.
	 */
	@Test
	@Config(qualifiers = "ja-rJP")
	public void localeGivesTheCountry() {
		launch(null);
		assertEquals("JP", AppHelper.getLocale());
	}

	/**
	 * True only while the active network is of WIFI type; a mobile network or no active network at
	 * all gives false.
	 */
	@Test
	public void wifiFollowsTheActiveNetwork() {
		launch(null);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(AppHelper.IsWifiConnected());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(AppHelper.IsWifiConnected());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(AppHelper.IsWifiConnected());
	}

	/**
	 * checkInstallPackage gives 1 for a user-installed package, and 0 for a system-flagged one or
	 * for one that is not installed.
	 */
	@Test
	public void installedPackageCountsOnlyUserApps() {
		installApp("jp.example.user", false);
		installApp("jp.example.system", true);
		launch(null);
		assertEquals(1, AppHelper.checkInstallPackage("jp.example.user"));
		assertEquals(0, AppHelper.checkInstallPackage("jp.example.system"));
		assertEquals(0, AppHelper.checkInstallPackage("jp.example.none"));
	}

	/**
	 * Reads the host's /proc/meminfo and expects MemTotal converted from kB to bytes, so MemTotal
	 * 2048000 kB gives 2097152000. Free memory must be positive and at most that total.
	 */
	@Test
	public void memoryIsReadFromMeminfo() throws Exception {
		launch(null);
		Matcher total = Pattern.compile("MemTotal:\\s+(\\d+) kB").matcher(new String(Files.readAllBytes(Paths.get("/proc/meminfo"))));
		assertTrue(total.find());
		assertEquals(Long.parseLong(total.group(1)) * 1024, AppHelper.getHardwarePhysicalMemory());
		long free = AppHelper.getFreeMemory();
		assertTrue(free > 0 && free <= AppHelper.getHardwarePhysicalMemory());
	}

	/**
	 * Ads are not removed (0), and screen lock mode comes back as the string "false". The purchase
	 * type matches BuildConfig, and shop mode round-trips both values.
	 */
	@Test
	public void settingsAnswerFromTheirSources() {
		launch(null);
		assertEquals(Environment.getExternalStorageDirectory().getPath(), AppHelper.getSdCardPath());
		assertEquals(0, AppHelper.isAdsRemoved());
		assertEquals("false", AppHelper.getScreenLockMode());
		assertEquals(BuildConfig.PURCHASE_TYPE, AppHelper.getPurchaseType());
		AppHelper.setShopMode(true);
		assertTrue(AppHelper.getShopMode());
		AppHelper.setShopMode(false);
		assertFalse(AppHelper.getShopMode());
	}

	/**
	 * idle lets the receiver run before the caller asserts anything.
	 */
	private static void receiveReferrer(String referrer) {
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName()).putExtra("referrer", referrer));
		idle();
	}

	/**
	 * Only the first referrer is kept. The first check sends its a:p:c promotion code to Unity and
	 * opens the page with the whole referrer URL-encoded. A second check returns false and starts
	 * nothing.
	 */
	@Test
	public void firstReferrerIsKeptAndOpensTheSingleStagePageOnce() {
		StartActivity activity = launch(null);
		receiveReferrer("a=12&p=3&c=4100");
		receiveReferrer("a=99&p=9&c=6100");
		assertEquals("a=12&p=3&c=4100", AppHelper.GetInstallReferrerAtInstall());

		assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
		assertTrue(unityMessages().contains("LoginManager.SetPromotionCode(12:3:4100)"));
		assertEquals("https://ads.example/ad/cnt_casino.php?referrer=a%3D12%26p%3D3%26c%3D4100",
				shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
		assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	/**
	 * The referrer a=1&p=2&c=6100 leads to the two-stage page instead.
	 */
	@Test
	public void twoStageReferrerOpensTheTwoStagePage() {
		StartActivity activity = launch(null);
		receiveReferrer("a=1&p=2&c=6100");
		assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
		assertTrue(nextStarted(activity).getDataString().startsWith("https://ads.example/ad/cnt2_casino.php?referrer="));
	}

	/**
	 * The bad escape in p drops only that value, so the code keeps its empty slot: "1::6100".
	 */
	@Test
	public void malformedEscapeSkipsOnlyItsPair() {
		launch(null);
		receiveReferrer("a=1&p=%zz&c=6100");
		assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
		assertTrue(unityMessages().contains("LoginManager.SetPromotionCode(1::6100)"));
	}

	/**
	 * With no referrer, the check still sends an empty "::" code to Unity but returns false and
	 * opens nothing.
	 */
	@Test
	public void noReferrerGivesEmptyCodeAndNoBrowser() {
		StartActivity activity = launch(null);
		assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
		assertTrue(unityMessages().contains("LoginManager.SetPromotionCode(::)"));
		assertNull(nextStarted(activity));
	}

	/**
	 * The id is 32 lowercase hex characters and stays the same across calls. Opting out makes
	 * GetGeneratedUUID return the opt-out text, and deleting the opt-out brings back the earlier
	 * id.
	 */
	@Test
	public void trackingIdIsStableAndOptOutReplacesIt() {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch(null);
		String id = AppHelper.GetGeneratedUUID();
		assertTrue(id.matches("^[a-f0-9]{32}$"));
		assertEquals(id, AppHelper.GetGeneratedUUID());
		assertTrue(AppHelper.GenerateOptOutTrackingUUID());
		assertEquals(AppHelper.GetOptOutText(), AppHelper.GetGeneratedUUID());
		AppHelper.DeleteOptOutTrackingUUID();
		assertEquals(id, AppHelper.GetGeneratedUUID());
	}

	/**
	 * Each of the two tool packages installed here as a user app sets its own mask bit, and its
	 * name is added to the detected list followed by a comma.
	 */
	@Test
	public void cheatToolsAreDetectedOnlyAsUserApps() {
		installApp("com.hexview.android.memspector", false);
		installApp("com.cih.game_cih", false);
		launch(null);
		int flags = CheatAppsChecker.checkRooted();
		assertEquals(CheatAppsChecker.MASK_HAS_MEMSPECTOR | CheatAppsChecker.MASK_HAS_GAMECIH,
				flags & (CheatAppsChecker.MASK_HAS_MEMSPECTOR | CheatAppsChecker.MASK_HAS_GAMECIH));
		assertTrue(CheatAppsChecker.getDetectedList().contains("Memspector,"));
		assertTrue(CheatAppsChecker.getDetectedList().contains("GameCIH,"));
	}

	/**
	 * The same packages flagged as system apps set neither bit and are left out of the list.
	 */
	@Test
	public void cheatToolsAsSystemAppsAreIgnored() {
		installApp("com.hexview.android.memspector", true);
		installApp("com.cih.game_cih", true);
		launch(null);
		assertEquals(0, CheatAppsChecker.checkRooted() & (CheatAppsChecker.MASK_HAS_MEMSPECTOR | CheatAppsChecker.MASK_HAS_GAMECIH));
		assertFalse(CheatAppsChecker.getDetectedList().contains("Memspector"));
	}
}
