package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase Cloud Messaging message (an online service, not rebuilt), read from the
 * fields it is delivered with: "gcm.notification.title" and "gcm.notification.body" make the
 * notification payload, the other fields are its data.
 */
public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public RemoteMessage(Bundle fields) {
        for (String key : fields.keySet()) {
            if (!key.startsWith("gcm.notification.")) {
                data.put(key, fields.getString(key));
            }
        }
        if (fields.containsKey("gcm.notification.title") || fields.containsKey("gcm.notification.body")) {
            notification = new Notification(fields.getString("gcm.notification.title"), fields.getString("gcm.notification.body"));
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
