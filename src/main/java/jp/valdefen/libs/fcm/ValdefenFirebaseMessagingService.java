/*
 * Receives FCM messages and token updates for the app. Each message's data map is stamped with the
 * sent time, message id and sender, handed to ValdefenFCMHelper for delivery to Unity as JSON, and
 * then shown as a system notification that opens StartActivity. New tokens go to the same helper,
 * which forwards them to Unity.
 */
package jp.valdefen.libs.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.bytedance.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.valdefen.casino.StartActivity;
import jp.valdefen.util.Logger;

/**
 * FCM受信サービス
 */
public class ValdefenFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "ValdefenFirebaseMessagingService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Logger.dLog(TAG, "From: " + remoteMessage.getFrom());

		Map<String, String> data = remoteMessage.getData();
		// Without a data map nothing is forwarded or shown, even if a notification part is
		// present.
		if (data == null) {
			return;
		}

		RemoteMessage.Notification notification = remoteMessage.getNotification();
		String title = "";
		String text = "";
		String imgUrl = "";
		// Title, body and image URL come only from the notification part; a data-only message
		// keeps the empty strings.
		if (notification != null) {
			title = notification.getTitle();
			text = notification.getBody();
			Uri uri = notification.getImageUrl();
			imgUrl = (uri == null) ? "" : uri.toString();
		}
		// A missing or empty title falls back to the app name string resource.
		if (title == null || title.isEmpty()) {
			// タイトルが空の場合はアプリ名をタイトルにする
			title = getString(R.string.app_name, this);
		}

		if (data != null) {
			// "google.message_id" is the same key that marks FCM data in launch extras, so both
			// paths carry it; String.valueOf turns a missing id or sender into the text "null".
			data.put("google.sent_time", String.valueOf(remoteMessage.getSentTime()));
			data.put("google.message_id", String.valueOf(remoteMessage.getMessageId()));
			data.put("from", String.valueOf(remoteMessage.getFrom()));	

			// Unity is told before the notification is posted. If data holds title or body, the
			// JSON uses those values while the notification shows the notification part's.
			ValdefenFCMHelper.onMessageReceived(title, text, data);

			sendNotification(title, text, imgUrl);
		}
	}

	@Override
	public void onNewToken(String tokenString) {
		Logger.dLog(TAG, "Refreshed token: " + tokenString);
		ValdefenFCMHelper.onTokenRefresh(tokenString);
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param title FCM message title received.
	 * @param body FCM message body received.
	 */
	private void sendNotification(String title, String body, String imgUrl) {
		Intent intent = new Intent(this, StartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets the intent fire once; FLAG_ACTIVITY_CLEAR_TOP reuses an existing
		// StartActivity in the task by clearing the activities above it instead of stacking
		// another.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Notification.Builder notificationBuilder = null;
		Notification notification = null;
		// From Android O a notification needs a channel, whose id is read from a string resource;
		// older releases use the channel-less constructor.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			notificationBuilder = new Notification.Builder(this, getString(jp.valdefen.casino.R.string.notification_channel_id));
		} else {
			notificationBuilder = new Notification.Builder(this);
		}
		notificationBuilder
				.setContentTitle(title)
				.setSmallIcon(jp.valdefen.casino.R.drawable.default_notification_icon)
				.setContentText(body)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);
		// ContextCompat.getColor is used from M upward, and the older Resources.getColor before
		// it; both set the accent to white.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			notificationBuilder.setColor(ContextCompat.getColor(this, android.R.color.white));
		} else {
			notificationBuilder.setColor(getResources().getColor(android.R.color.white));
		}
		notification = notificationBuilder.build();

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 0 is reused for every message, so each new notification replaces the one still
		// showing.
		manager.notify(0, notification);
	}

	private int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	private Bitmap getImage(String url) {
		Bitmap bitmap = null;
		try {
			URL imageUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private Bitmap convertBigPicture(Bitmap image) {
		if (image == null) return null;
		Bitmap largeImage;
		int height = image.getHeight();
		int width = image.getWidth();
		Bitmap.Config config = image.getConfig();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		if (width > height * 1.8f) {
			largeImage = Bitmap.createBitmap(width, (int) (width / 1.8f), config);
			largeImage.setPixels(pixels, 0, width, 0, (largeImage.getHeight() - height) / 2, width, height);
		} else {
			largeImage = Bitmap.createBitmap((int) (height * 1.8f), height, config);
			largeImage.setPixels(pixels, 0, width, (largeImage.getWidth() - width) / 2, 0, width, height);
		}
		return largeImage;
	}
}
