// Stand-in for Firebase Cloud Messaging's message (firebase-messaging), read from the MESSAGING_EVENT
// intent's extras: "gcm.notification.<title|body|tag|click_action>" make the notification, other keys
// (but "from", "collapse_key", "google.*", "gcm.*") the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String NOTIFICATION_PREFIX = "gcm.notification.";
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        Map<String, String> parts = new HashMap<>();
        for (String key : extras == null ? new Bundle().keySet() : extras.keySet()) {
            Object value = extras.get(key);
            if (!(value instanceof String)) continue;
            if (key.startsWith(NOTIFICATION_PREFIX)) parts.put(key.substring(NOTIFICATION_PREFIX.length()), (String) value);
            else if (!key.matches("from|collapse_key|google\\..*|gcm\\..*")) data.put(key, (String) value);
        }
        notification = parts.isEmpty() ? null : new Notification(parts);
    }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    /**
     * Firebase's Notification has more getters, such as getIcon, getSound and getColor, while this
     * stub reads only title, body, tag and click_action.
     */
    public static class Notification {
        private final Map<String, String> parts;

        Notification(Map<String, String> parts) { this.parts = parts; }

        public String getTitle() { return parts.get("title"); }

        public String getBody() { return parts.get("body"); }

        public String getTag() { return parts.get("tag"); }

        public String getClickAction() { return parts.get("click_action"); }
    }
}
