/*
 * Stand-in for Firebase Cloud Messaging's client (push service; the real one needs the project's
 * Firebase config and Google's servers). One token for the install; topic names are checked as
 * FCM checks them. Results are handed on through real Tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {

	private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	private final String token = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public Task<String> getToken() {
		return Tasks.forResult(token);
	}

	public Task<Void> subscribeToTopic(String topic) {
		return checkTopic(topic);
	}

	public Task<Void> unsubscribeFromTopic(String topic) {
		return checkTopic(topic);
	}

	private static Task<Void> checkTopic(String topic) {
		if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
			return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
		}
		return Tasks.forResult(null);
	}
}
