// Stand-in for a Firebase Cloud Messaging push (Google's push service can't be had here): built
// from what a push carries, its sender, data and, if it has one, the notification's title and body.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** A data-only push has neither title nor body, and so no notification. */
    public RemoteMessage(String from, Map<String, String> data, String title, String body) {
        this.from = from;
        this.data = data;
        if (title == null && body == null) {
            notification = null;
        } else {
            notification = new Notification(title, body);
        }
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
