/*
 * Bridges Firebase Cloud Messaging to a Unity player: token, topic and message events become
 * UnitySendMessage calls on the "NativeReceiver" object with string payloads. init stores the
 * launching Activity in a static field that GetPushToken and the preference code read, so it must
 * run before them. It also saves any FCM data carried by the launch intent into the default
 * SharedPreferences. Message data from either the launch Bundle or the messaging service is
 * reduced to a small JSON string, and sends to Unity that throw are retried later on the main
 * thread.
 */
package jp.valdefen.libs.fcm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import jp.valdefen.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FCMヘルパ
 */
public class ValdefenFCMHelper {
	private static final String TAG = "ValdefenFCMHelper";
	/**
	 * Retries after the first attempt: with retry starting at 0, a send that keeps failing is
	 * tried 6 times, 500 ms apart, then dropped.
	 */
	private static final int RETRY_COUNT_FOR_UNITY_SEND_MESSAGE = 5;
	private static final int RETRY_DELAY_MILLIS_FOR_UNITY_SEND_MESSAGE = 500;
	/**
	 * Null until init runs.
	 */
	private static Activity activity = null;

	private static final String PREF_KEY_FCM_SAVED_MESSAGE = "PREF_KEY_FCM_SAVED_MESSAGE";
	private static final String PREF_KEY_FCM_SAVED_KEY_URL = "PREF_KEY_FCM_SAVED_KEY_URL";

	public static void init(Activity act) {
		ValdefenFCMHelper.activity = act;
		// 起動インテントにFCMのデータがあれば保存する
		Bundle bundle = ValdefenFCMHelper.activity.getIntent().getExtras();
		saveFcmMessageIfAvailable(bundle);
	}

	/** 
	 * FCM トークンを取得する
	 * Google Play Servicesが有効かチェック
	 */
	public static void GetPushToken() {
		Logger.dLog(TAG, "GetPushToken");

		// Without Play Services no token is requested and Unity gets no token callback at all,
		// unlike a failed fetch, which still reports an empty token.
		int res = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
		if (res != ConnectionResult.SUCCESS) {
			Logger.eLog(TAG, "GetPushToken: isGooglePlayServicesAvailable=" + res);
			return;
		}
		getFcmToken();
	}

	/*
	 * 指定したトピックに対し、購読を行う
	 */
	public static void SubscribeToTopic(final String topicName) {
		FirebaseMessaging.getInstance().subscribeToTopic(topicName);
		Logger.dLog(TAG, "SubscribeToTopic topic=" + topicName);

		// The listener keeps the topic so Unity learns which subscription finished; the success
		// flag picks the Unity method name.
		FirebaseMessaging.getInstance().subscribeToTopic(topicName).addOnCompleteListener(new OnCompleteListener<Void>() {
			String topic = topicName;

			@Override
			public void onComplete(Task<Void> task) {
				onSubscribeToTopic(this.topic, task.isSuccessful());
			}
		});
	}

	/*
	 * 指定したトピックに対する購読を解除する
	 */
	public static void UnsubscribeFromTopic(final String topicName) {
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
		Logger.dLog(TAG, "UnsubscribeFromTopic topic=" + topicName);

		FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName).addOnCompleteListener(new OnCompleteListener<Void>() {
			String topic = topicName;

			@Override
			public void onComplete(Task<Void> task) {
				onUnsubscribeFromTopic(this.topic, task.isSuccessful());
			}
		});
	}

	public static void onTokenRefresh(String tokenString) {
		Logger.dLog(TAG, "onTokenRefresh token=" + tokenString);
		// Null is sent as an empty string, so Unity never receives a null token argument from
		// here.
		sendMessageToUnity("NativeReceiver", "OnReceivedFirebaseToken", (tokenString == null) ? "" : tokenString, 0);
	}

	public static void onSubscribeToTopic(String topic, boolean isSuccessful) {
		Logger.dLog(TAG, "onSubscribe topicName=" + topic + ", isSuccessful=" + isSuccessful);
		sendMessageToUnity("NativeReceiver",
				isSuccessful ? "OnSubscribeToTopicSuccessful" : "OnSubscribeToTopicFailed",
				topic, 0);
	}

	public static void onUnsubscribeFromTopic(String topic, boolean isSuccessful) {
		Logger.dLog(TAG, "onUnsubscribe topicName=" + topic + ", isSuccessful=" + isSuccessful);
		sendMessageToUnity("NativeReceiver",
				isSuccessful ? "OnUnsubscribeFromTopicSuccessful" : "OnUnsubscribeFromTopicFailed",
				topic, 0);
	}

	public static void onMessageReceived(String title, String text, Map<String, String> data) {
		final String message = convertMessageToJson(title, text, data);
		Logger.dLog(TAG, "onMessageReceived(title, body, data) message=" + message);
		// convertMessageToJson returns null only when building the JSON throws, and then nothing
		// is sent.
		if (message == null) {
			return;
		}
		sendMessageToUnity("NativeReceiver", "OnFcmMessageReceived", message, 0);
	}

	/**
	 * If the call throws, a retry with retry+1 is posted to the main looper after 500 ms; once
	 * retry reaches the limit the failure is logged and swallowed, so callers never see the
	 * exception.
	 */
	public static void sendMessageToUnity(final String name, final String method, final String message, final int retry) {
		try {
			UnityPlayer.UnitySendMessage(name, method, message);
		} catch (Exception e) {
			// 失敗時は遅延してリトライする
			if (retry < RETRY_COUNT_FOR_UNITY_SEND_MESSAGE) {
				Logger.dLog(TAG, "UnitySendMessage failed. (retry=" + retry + ")");
				new Handler(Looper.getMainLooper()).postDelayed(
						new Runnable() {
							public void run() {
								sendMessageToUnity(name, method, message, retry + 1);
							}
						},
						RETRY_DELAY_MILLIS_FOR_UNITY_SEND_MESSAGE);
			} else {
				// 例外発生してもクラッシュしないようにする
				Logger.eLog(TAG, "UnitySendMessage failed. (rcv=" + method + ", msg=" + message + ")");
				e.printStackTrace();
			}
		}
	}

	private static void getFcmToken() {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				// Starts empty so a failed fetch still notifies Unity, with "" as the token.
				String token = "";
				if (!task.isSuccessful()) {
					//取得失敗時も空トークンで通知する
					Logger.wLog(TAG, "getFcmToken failed", task.getException());
				} else {
					token = task.getResult();
				}
				Logger.dLog(TAG, "getFcmToken token=" + token);
				onTokenRefresh(token);
			}
		});
	}

	/**
	 * Writes synchronously with commit. When the bundle holds no FCM message only the URL key is
	 * reset to "" and the saved message key keeps its earlier value; otherwise the JSON and the
	 * bundle's "url" extra (default "") are both stored.
	 */
	private static void saveFcmMessageIfAvailable(Bundle bundle) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

		//	save message
		{
			String message = extractMessageFromBundle(bundle);
			if(message == null ) {
				pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
				return;
			}

			String saveKey = bundle.getString("url", "");
			pref.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, message).commit();
			pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, saveKey).commit();

			Logger.dLog(TAG, "saveFcmMessageIfAvailable message=" + message);
		}
	}

	private static String extractMessageFromBundle(Bundle bundle) {
		// The "google.message_id" extra marks the bundle as FCM data; every extra is flattened
		// with toString, and title and body are passed as null, so only data values can fill them.
		if(bundle != null && bundle.containsKey("google.message_id")) {
			Map<String, String> data = new HashMap<>();
			for (String key : bundle.keySet()) {
				data.put(key, bundle.get(key).toString());
			}
			return convertMessageToJson(null, null, data);
		}
		return null;
	}

	/**
	 * Title and body in data override the arguments, and org.json's put drops a key whose value is
	 * null, so a missing one is left out. "actionargs" is copied only alongside "action". Example:
	 * title "Hi", text "", data {action:"open", actionargs:"7"} gives
	 * {"title":"Hi","body":"","action":"open","actionargs":"7"}.
	 */
	private static String convertMessageToJson(String title, String text, Map<String, String> data) {
		if (data.containsKey("title")) {
			title = data.get("title");
		}
		if (data.containsKey("body")) {
			text = data.get("body");
		}
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("body", text);
			if (data != null) {
				if (data.containsKey("key")) {
					json.put("key", data.get("key"));
				}
				if (data.containsKey("action")) {
					json.put("action", data.get("action"));
					if (data.containsKey("actionargs")) {
						json.put("actionargs", data.get("actionargs"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return json.toString();
	}
}
