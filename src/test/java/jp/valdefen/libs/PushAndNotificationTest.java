/*
 * Covers push and local notifications: FCM token and topic results told to the game, push data
 * saved from a launch intent, what ValdefenFirebaseMessagingService does with a received push or a
 * new token, AppHelper's notification alarm and the receiver it fires, and NtcIntentService
 * clearing notifications at launch. Pushes are delivered by starting the service with a
 * messaging-event intent. Posted notifications and their tap intents are read through
 * Robolectric's NotificationManager and PendingIntent shadows, and game messages as
 * "object.method(argument)" strings from the Unity log tag.
 */
package jp.valdefen.libs;

import static jp.valdefen.casino.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import jp.valdefen.casino.AppHelper;
import jp.valdefen.casino.R;
import jp.valdefen.casino.StartActivity;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;
import jp.valdefen.libs.fcm.ValdefenFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushAndNotificationTest {

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushTokenAndTopicsAreToldToTheGame() {
		launch(null);
		ValdefenFCMHelper.GetPushToken();
		ValdefenFCMHelper.SubscribeToTopic("news");
		// An empty topic is expected to fail and report OnSubscribeToTopicFailed with no argument.
		ValdefenFCMHelper.SubscribeToTopic("");
		ValdefenFCMHelper.UnsubscribeFromTopic("news");
		// A topic with a space fails, and the failure echoes the topic name back to the game.
		ValdefenFCMHelper.UnsubscribeFromTopic("bad topic");
		// Runs the task callbacks queued on the main looper so the results have been told before
		// they are read.
		idle();
		// Reads the token from the same FirebaseMessaging instance, so the expected message holds
		// whatever token the library returns.
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		assertTrue(unityMessages().contains("NativeReceiver.OnReceivedFirebaseToken(" + token + ")"));
		assertTrue(unityMessages().contains("NativeReceiver.OnSubscribeToTopicSuccessful(news)"));
		assertTrue(unityMessages().contains("NativeReceiver.OnSubscribeToTopicFailed()"));
		assertTrue(unityMessages().contains("NativeReceiver.OnUnsubscribeFromTopicSuccessful(news)"));
		assertTrue(unityMessages().contains("NativeReceiver.OnUnsubscribeFromTopicFailed(bad topic)"));
	}

	@Test
	public void launchFromPushSavesTheMessageAndUrl() throws Exception {
		// google.message_id marks the launch extras as coming from a push; title and body are
		// saved together as JSON, the url under its own key.
		launch(new Intent().putExtra("google.message_id", "m1").putExtra("title", "件名").putExtra("body", "本文")
				.putExtra("url", "https://app.example/news"));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app());
		JSONObject saved = new JSONObject(pref.getString("PREF_KEY_FCM_SAVED_MESSAGE", "{}"));
		assertEquals("件名", saved.getString("title"));
		assertEquals("本文", saved.getString("body"));
		assertEquals("https://app.example/news", pref.getString("PREF_KEY_FCM_SAVED_KEY_URL", null));

		// A plain launch empties the saved url to "" but keeps the saved message.
		launch(null);
		assertEquals("", pref.getString("PREF_KEY_FCM_SAVED_KEY_URL", null));
		assertTrue(pref.contains("PREF_KEY_FCM_SAVED_MESSAGE"));
	}

	private static void deliverPush(Intent extras) {
		// The library hands messages to the service through ACTION_MESSAGING_EVENT; startCommand
		// with flags 0 and start id 1 runs onStartCommand on that intent.
		Robolectric.buildService(ValdefenFirebaseMessagingService.class,
				extras.setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT)).create().startCommand(0, 1);
	}

	@Test
	public void receivedPushTellsTheGameAndPostsANotification() throws Exception {
		// gcm.notification.* extras give the notification title and body; key, action and
		// actionargs travel as data fields.
		deliverPush(new Intent().putExtra("from", "sender").putExtra("google.message_id", "m2")
				.putExtra("gcm.notification.title", "お知らせ").putExtra("gcm.notification.body", "イベント開催")
				.putExtra("key", "k1").putExtra("action", "open").putExtra("actionargs", "lobby"));
		// The first logged message is OnFcmMessageReceived; the regex strips that wrapper and
		// leaves the JSON argument.
		JSONObject told = new JSONObject(unityMessages().get(0).replaceFirst("^NativeReceiver\\.OnFcmMessageReceived\\((.*)\\)$", "$1"));
		assertEquals("お知らせ", told.getString("title"));
		assertEquals("イベント開催", told.getString("body"));
		assertEquals("k1", told.getString("key"));
		assertEquals("open", told.getString("action"));
		assertEquals("lobby", told.getString("actionargs"));

		// The service posts with id 0 and no tag, which is how this lookup finds it.
		Notification posted = shadowOf(notifications()).getNotification(0);
		assertEquals(app().getString(R.string.notification_channel_id), posted.getChannelId());
		assertEquals("お知らせ", shadowOf(posted).getContentTitle().toString());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		// Tapping the notification opens StartActivity.
		assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void pushWithoutTitleTakesTheAppNameAndNewTokenIsTold() {
		// Without a notification title the app name is used as the content title.
		deliverPush(new Intent().putExtra("gcm.notification.body", "本文"));
		assertEquals(app().getString(R.string.app_name), shadowOf(shadowOf(notifications()).getNotification(0)).getContentTitle().toString());
		// onNewToken is called directly; the new token is passed to the game as-is.
		Robolectric.buildService(ValdefenFirebaseMessagingService.class).create().get().onNewToken("t1");
		assertTrue(unityMessages().contains("NativeReceiver.OnReceivedFirebaseToken(t1)"));
	}

	@Test
	public void alarmPostsANotificationThatOpensTheApp() throws Exception {
		launch(null);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Taken before scheduling so the 90-second delay can be checked: 90 gives now + 90000 ms,
		// with 5000 ms allowed for the time between.
		long now = System.currentTimeMillis();
		// Alarm id 3 is the same id cancelNotificationAlarm takes below.
		AppHelper.setNotificationAlarm(3, 90, "件名", "本文", "https://app.example/event?id=1");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(now + 90000, alarm.getTriggerAtMs(), 5000);

		// Sending the PendingIntent runs the alarm receiver; idle lets the posting finish.
		alarm.operation.send();
		idle();
		// The alarm notification is posted under tag NotificationAlarm with this string resource
		// id as its id.
		int id = com.bytedance.R.string.app_name;
		Notification posted = shadowOf(notifications()).getNotification("NotificationAlarm", id);
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		// The https scheme of the alarm url is replaced by the app's deep-link scheme, and because
		// the url already has a query, rt is appended with & rather than ?.
		assertTrue(tap.getDataString().startsWith("coloplcasino://app.example/event?id=1&rt="));
		// These extras name the posted notification, so StartActivity can cancel it on launch as
		// launchAndNewIntentFromNotificationCancelIt shows.
		assertEquals(id, tap.getIntExtra("notifyid", 0));
		assertEquals("NotificationAlarm", tap.getStringExtra("notifytag"));
		// The tap intent must resolve to an activity declared in the manifest.
		assertNotNull(app().getPackageManager().resolveActivity(tap, 0));

		AppHelper.cancelNotificationAlarm(3);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmMissingAnExtraPostsNothing() {
		// Only SUBJECT and MESSAGE are given; with the other extras absent the receiver posts
		// nothing.
		new NotificationAlarmReceiver().onReceive(app(), new Intent().putExtra("SUBJECT", "件名").putExtra("MESSAGE", "本文"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void ntcServiceStartsWithTheAppAndClearsNotifications() {
		// Posted before launch, so clearing it proves the service removes notifications that
		// already existed.
		notifications().notify(7, new Notification.Builder(app(), "ch").setSmallIcon(R.drawable.icon).build());
		launch(null);
		// The launch is expected to start NtcIntentService; handleIntent then runs its work
		// synchronously.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(NtcIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(NtcIntentService.class, started).create().handleIntent();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}
