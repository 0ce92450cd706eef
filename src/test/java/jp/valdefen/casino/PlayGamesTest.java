/*
 * Robolectric tests of StartActivity's Play Games sign-in, achievements and gift requests. Sign-in
 * state is kept as a "true" or "false" string in PlayerPrefs under have_ever_signin. Pending
 * requests stay in Games.Requests between calls, so acceptLeftRequests accepts the ids used here
 * after each test to keep them from reaching the next one.
 */
package jp.valdefen.casino;

import static jp.valdefen.casino.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

	private static final String SIGNIN_KEY = "have_ever_signin";
	/**
	 * The gift payload; its k and v query values become a PlayerPrefs key and value, so this one
	 * stores "5" under "lt".
	 */
	private static final String GIFT_URL = "http://x.app.example/?k=lt&v=5";

	@After
	public void acceptLeftRequests() {
		Games.Requests.acceptRequests(null, Arrays.asList("r1", "r2", "r3"));
	}

	private static String signInFlag() {
		return playerPrefs().getString(SIGNIN_KEY, null);
	}

	/**
	 * signin stores "true" and connects. onSignInFailed stores "false" and disconnects, and
	 * signing in again restores "true".
	 */
	@Test
	public void signinStartsUserSignInAndStoresTheFlag() {
		StartActivity activity = launch(null);
		assertFalse(activity.isConnected());
		activity.signin();
		assertEquals("true", signInFlag());
		assertTrue(activity.isConnected());

		activity.onSignInFailed();
		assertEquals("false", signInFlag());
		assertFalse(activity.isConnected());
		activity.signin();
		assertEquals("true", signInFlag());
	}

	/**
	 * onStart connects only when "true" is already stored from an earlier sign-in.
	 */
	@Test
	public void onStartConnectsOnlyWhenSignedInBefore() {
		assertFalse(launch(null).isConnected());
		playerPrefs().edit().putString(SIGNIN_KEY, "true").commit();
		assertTrue(launch(null).isConnected());
	}

	@Test
	public void connectConnectsWithPlayServices() {
		StartActivity activity = launch(null);
		activity.connect();
		assertTrue(activity.isConnected());
	}

	/**
	 * The achievements screen starts with request code 1000. A result code of 10001 for it clears
	 * the stored flag to "false".
	 */
	@Test
	public void achievementsListAndReconnectResult() {
		StartActivity activity = launch(null);
		activity.signin();
		activity.showAchievementsList();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1000, started.requestCode);
		assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, started.intent.getAction());

		shadowOf(activity).receiveResult(started.intent, 10001, null);
		assertEquals("false", signInFlag());
	}

	/**
	 * The status sent to Unity is "4" before sign-in and "0" after it.
	 */
	@Test
	public void unlockAchievementTellsTheStatus() {
		StartActivity activity = launch(null);
		activity.unlockAchievement("ach1");
		assertTrue(unityMessages().contains("SingletonCluster.onAchievementUpdated({\"achievementId\":\"ach1\",\"statusCode\":\"4\"})"));
		activity.signin();
		activity.unlockAchievement("ach1");
		assertTrue(unityMessages().contains("SingletonCluster.onAchievementUpdated({\"achievementId\":\"ach1\",\"statusCode\":\"0\"})"));
	}

	/**
	 * The gift screen starts with request code 1, a gift type and the URL's bytes as data. A
	 * result code of 10007 shows the failure toast. The same request, when pending, is accepted on
	 * sign-in and stores lt=5.
	 */
	@Test
	public void giftUiSendsAGiftThatIsStoredWhenAcceptedAndToastsAFailedSend() {
		StartActivity activity = launch(null);
		activity.showGiftUI(GIFT_URL);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(GameRequest.TYPE_GIFT, started.intent.getIntExtra(Requests.EXTRA_TYPE, 0));
		assertArrayEquals(GIFT_URL.getBytes(), started.intent.getByteArrayExtra(Requests.EXTRA_DATA));

		shadowOf(activity).receiveResult(started.intent, 10007, null);
		assertEquals("FAILED TO SEND REQUEST!", ShadowToast.getTextOfLatestToast());

		// The request arrives as it was sent, and is accepted on sign-in.
		Games.Requests.addPendingRequest(new GameRequest("r1", started.intent.getIntExtra(Requests.EXTRA_TYPE, 0),
				started.intent.getByteArrayExtra(Requests.EXTRA_DATA)));
		activity.signin();
		assertEquals("5", playerPrefs().getString("lt", null));
	}

	/**
	 * Sign-in accepts the pending gift, stores its key and value, tells Unity a request arrived
	 * and leaves no pending requests.
	 */
	@Test
	public void signInAcceptsPendingGiftsAndStoresTheirKey() {
		Games.Requests.addPendingRequest(new GameRequest("r1", GameRequest.TYPE_GIFT, GIFT_URL.getBytes()));
		StartActivity activity = launch(null);
		activity.signin();
		assertEquals("5", playerPrefs().getString("lt", null));
		assertTrue(unityMessages().contains("SingletonCluster.onRequestReceived()"));
		assertTrue(Games.Requests.getPendingRequests().isEmpty());
	}

	/**
	 * A wish, and a gift whose key is "zz", store nothing and send no received message to Unity.
	 */
	@Test
	public void wishesAndOtherKeysStoreNothing() {
		Games.Requests.addPendingRequest(new GameRequest("r2", GameRequest.TYPE_WISH, GIFT_URL.getBytes()));
		Games.Requests.addPendingRequest(new GameRequest("r3", GameRequest.TYPE_GIFT, "http://x.app.example/?k=zz&v=5".getBytes()));
		StartActivity activity = launch(null);
		activity.signin();
		assertFalse(playerPrefs().contains("lt"));
		assertFalse(playerPrefs().contains("zz"));
		assertFalse(unityMessages().contains("SingletonCluster.onRequestReceived()"));
	}
}
