/*
 * Stand-in for a Firebase message (push service), built from the Bundle the service receives:
 * "from", "google.message_id", "google.sent_time", the notification's "gcm.notification.title",
 * ".body" and ".image", and every other key as data.
 */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private static final String NOTIFICATION_PREFIX = "gcm.notification.";

	private final Bundle bundle;
	private final Map<String, String> data = new HashMap<>();

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
		for (String key : bundle.keySet()) {
			// Only "from" and the google. and gcm. prefixes are held back, so keys such as
			// collapse_key or message_type end up in the data, which the library leaves out.
			if (!key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
				data.put(key, String.valueOf(bundle.get(key)));
			}
		}
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	public String getMessageId() {
		return bundle.getString("google.message_id");
	}

	public long getSentTime() {
		Object sentTime = bundle.get("google.sent_time");
		return sentTime == null ? 0 : Long.parseLong(sentTime.toString());
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		for (String key : bundle.keySet()) {
			if (key.startsWith(NOTIFICATION_PREFIX)) {
				return new Notification();
			}
		}
		return null;
	}

	public class Notification {

		public String getTitle() {
			return bundle.getString(NOTIFICATION_PREFIX + "title");
		}

		public String getBody() {
			return bundle.getString(NOTIFICATION_PREFIX + "body");
		}

		public Uri getImageUrl() {
			String image = bundle.getString(NOTIFICATION_PREFIX + "image");
			return image == null ? null : Uri.parse(image);
		}
	}
}
