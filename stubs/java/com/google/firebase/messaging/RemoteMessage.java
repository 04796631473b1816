// Stand-in for com.google.firebase.messaging.RemoteMessage: a pushed message, built by a test.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a sender, a copy of the data and a notification, all passed to a public constructor,
 * unlike Firebase, where apps build messages with RemoteMessage.Builder.
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** data may be null (no data); notification null for a data-only message. */
    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title, body, channelId;

        public Notification(String title, String body, String channelId) {
            this.title = title;
            this.body = body;
            this.channelId = channelId;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getChannelId() {
            return channelId;
        }
    }
}
