/*
 * Stand-in for Firebase's push message (com.google.firebase.messaging), a push service that is
 * not rebuilt. It is built from the message's data; "notification.title", "notification.body" and
 * "notification.icon" make its notification payload, and a message without them is data-only.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private final Bundle mData;

    public RemoteMessage(Bundle data) {
        mData = data;
    }

    /** The notification payload, or null for a data-only message. */
    public Notification getNotification() {
        if (!mData.containsKey("notification.title") && !mData.containsKey("notification.body")) {
            return null;
        }
        return new Notification(mData);
    }

    public static class Notification {

        private final Bundle mData;

        Notification(Bundle data) {
            mData = data;
        }

        public String getTitle() {
            return mData.getString("notification.title");
        }

        public String getBody() {
            return mData.getString("notification.body");
        }

        public String getIcon() {
            return mData.getString("notification.icon");
        }
    }
}
