// Stand-in for Firebase (not served by Maven Central): called members only; no Google services on this machine.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A push message, backed by the extras bundle it arrived with. */
public class RemoteMessage {
	private final Bundle mBundle;

	public RemoteMessage(Bundle bundle) {
		mBundle = bundle == null ? new Bundle() : bundle;
	}

	public String getFrom() {
		return mBundle.getString("from");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : mBundle.keySet()) {
			Object value = mBundle.get(key);
			if (value instanceof String && !key.startsWith("gcm.") && !key.startsWith("google.") && !key.equals("from")) {
				data.put(key, (String) value);
			}
		}
		return data;
	}

	public Notification getNotification() {
		return mBundle.containsKey("gcm.notification.title") || mBundle.containsKey("gcm.notification.body") ? new Notification(mBundle) : null;
	}

	public Intent toIntent() {
		Intent intent = new Intent();
		intent.putExtras(mBundle);
		return intent;
	}

	/** The notification part of a message. */
	public static class Notification {
		private final Bundle mBundle;

		Notification(Bundle bundle) {
			mBundle = bundle;
		}

		public String getTitle() {
			return mBundle.getString("gcm.notification.title");
		}

		public String getBody() {
			return mBundle.getString("gcm.notification.body");
		}

		public String getIcon() {
			return mBundle.getString("gcm.notification.icon");
		}

		public String getTag() {
			return mBundle.getString("gcm.notification.tag");
		}
	}
}
