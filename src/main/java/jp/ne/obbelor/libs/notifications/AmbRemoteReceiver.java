/*
 * Turns the notification part of an incoming Firebase message (title, body, icon name) into a
 * system notification; messages without a notification part, such as data-only messages, post
 * nothing.
 */
package jp.ne.obbelor.libs.notifications;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.ne.obbelor.libs.AmbHelper;

public class AmbRemoteReceiver extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (notification != null) {

            NotificationCompat.Builder builder = AmbHelper.createNotificationBuilder(getApplicationContext(),
                    notification.getTitle(), notification.getBody(), notification.getIcon());
            if (builder != null) {
                NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(getApplicationContext());
                // A fixed id of 1 with no tag means each new message replaces the previously shown
                // one instead of stacking.
                notifyMgr.notify(1, builder.build());
            }
        }
    }
}
