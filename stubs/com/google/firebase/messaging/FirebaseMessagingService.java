/*
 * Stand-in for Firebase's messaging service (com.google.firebase.messaging), a push service that
 * is not rebuilt: Android starts it for com.google.firebase.MESSAGING_EVENT.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
