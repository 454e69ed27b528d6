/*
 * Handles Firebase Cloud Messaging events. A received message shows a notification only when it
 * carries a notification payload, passing along the data field target and the payload's channel. A
 * new token is saved synchronously as FirebaseToken in the CapacitorStorage preferences and then
 * handed to MainActivity as an extra.
 */
package com.ralvanor.ralvanor;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralvanor.ralvanor.helpers.NotificationHelper;

public class FirebaseMessageReceiver extends FirebaseMessagingService {
    private static final String PREFS_NAME = "CapacitorStorage";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String target = null;
        if (remoteMessage.getData().size() > 0) {
            target =  remoteMessage.getData().get("target");
        }
        if (remoteMessage.getNotification() != null) {
            NotificationHelper.displayNotification(this, remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(), target, remoteMessage.getNotification().getChannelId());
        }

    }

    @Override
    public void onNewToken(String token) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME,MODE_PRIVATE).edit();
        editor.putString("FirebaseToken", token);
        editor.commit();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("FirebaseToken", token);
        // The flag is needed because the activity is started from a service, which has no task of
        // its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }
}
