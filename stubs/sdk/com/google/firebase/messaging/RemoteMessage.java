package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's message: its notification fields are the extras under
 * "gcm.n." (title, body, link, click_action, image, android_channel_id), and every other string
 * extra is its data.
 */
public class RemoteMessage {

    public static final String NOTIFICATION_PREFIX = "gcm.n.";

    private final Bundle extras;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
        for (String key : this.extras.keySet()) {
            Object value = this.extras.get(key);
            if (!key.startsWith(NOTIFICATION_PREFIX) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Null when the message has no notification fields, as with a data-only message.
     */
    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification();
            }
        }
        return null;
    }

    public class Notification {

        private String get(String field) {
            return extras.getString(NOTIFICATION_PREFIX + field);
        }

        private Uri getUri(String field) {
            String value = get(field);
            return value == null ? null : Uri.parse(value);
        }

        public String getTitle() {
            return get("title");
        }

        public String getBody() {
            return get("body");
        }

        public Uri getLink() {
            return getUri("link");
        }

        public String getClickAction() {
            return get("click_action");
        }

        public Uri getImageUrl() {
            return getUri("image");
        }

        public String getChannelId() {
            return get("android_channel_id");
        }
    }
}
