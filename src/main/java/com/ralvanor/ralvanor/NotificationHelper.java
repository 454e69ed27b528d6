/*
 * Builds and posts a high-priority notification that, when tapped, opens MainActivity with the
 * given target as an extra.
 */
package com.ralvanor.ralvanor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {

    public static void displayNotification(Context context, String title, String body, String target, String channelId) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("target", target);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap
        // carries the latest target.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Falls back to the app's default channel when none was given.
        if(channelId == null) {
            channelId = context.getString(R.string.ralvanor_notification_channel_id);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_foreground))
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{100, 1000, 200, 340})
                .setAutoCancel(true);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // A fixed id makes each new notification replace the one shown before it.
        int mNotificationId = 1;
        notificationManager.notify(mNotificationId, mBuilder.build());
    }
}
