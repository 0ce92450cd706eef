/*
 * Turns a broadcast that carries SUBJECT, MESSAGE and URL extras into one system notification.
 * Tapping the notification opens the URL, rewritten as an app deep link. onReceive checks the
 * extras, sendNotification builds and posts the notification, and createPendingIntent builds the
 * tap action. Each post uses the same tag and id, so a newer alarm replaces the one already shown
 * instead of stacking beside it.
 */
package jp.valdefen.libs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import jp.valdefen.casino.R;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    private static final String NOTIFICATION_ALARM_TAG = "NotificationAlarm";
    private static final String TAG = "NotificationAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent data) {
        String subject = data.getStringExtra("SUBJECT");
        String message = data.getStringExtra("MESSAGE");
        String url = data.getStringExtra("URL");

        // All three extras are required; if any one is missing, the broadcast is dropped silently
        // and no notification appears.
        if (subject == null || message == null || url == null) return;

        sendNotification(context, subject, message, url);
    }

    private void sendNotification(Context context, String subject, String message, String url) {
        Log.d(NOTIFICATION_ALARM_TAG, "sendNotification: subject = " + subject + ", message = " + message + ", url = " + url);

        // Subject and message are parsed as HTML, so inline markup such as <b> shows as styling in
        // the title and text rather than as literal tags.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setContentTitle(Html.fromHtml(subject))
            .setContentText(Html.fromHtml(message))
            .setSmallIcon(R.drawable.default_notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
            .setContentIntent(createPendingIntent(context, url));

        // From Android 8.0 a notification is shown only on an existing channel, so the id taken
        // from the string resource has to match a registered channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(context.getString(R.string.notification_channel_id));
        }

        // Resources.getColor(int) is deprecated from API 23; ContextCompat resolves the same color
        // against the theme-aware API there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setColor(ContextCompat.getColor(context, android.R.color.holo_blue_dark));
        } else {
            builder.setColor(context.getResources().getColor(android.R.color.holo_blue_dark));
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelling before notifying with the same tag and id leaves at most one alarm
        // notification visible at any time.
        manager.cancel(NOTIFICATION_ALARM_TAG, com.bytedance.R.string.app_name);
        manager.notify(NOTIFICATION_ALARM_TAG, com.bytedance.R.string.app_name, builder.build());
    }

    private PendingIntent createPendingIntent(Context context, String url) {

        // URLをDeepLinkへ置換する
        String uri = url.replaceFirst("https://", "coloplcasino://");

        // URLに現在時刻のパラメータ(rt)を付与する
        uri = uri + (uri.contains("?") ? "&" : "?") + "rt=" + System.currentTimeMillis();

        // The id and tag extras below match the values used in notify(), so the screen that
        // handles this intent can cancel the same notification.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        // 通知IDと通知タグを付与する
        intent.putExtra("notifyid", com.bytedance.R.string.app_name);
        intent.putExtra("notifytag", NOTIFICATION_ALARM_TAG);

        // Android 12+ requires an explicit mutability flag. FLAG_UPDATE_CURRENT makes a matching
        // existing PendingIntent take this intent's extras instead of keeping the old ones.
        int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, intent, pendingIntentFlag);
    }
}
