package com.ralvanor.ralvanor.helpers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ralvanor.ralvanor.MainActivity;
import com.ralvanor.ralvanor.R;

public class NotificationHelper {

    public static void displayNotification(Context context, String title, String body, String messageTarget, String channelId) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("target", messageTarget);
        // With request code 0 and FLAG_CANCEL_CURRENT, each call cancels the earlier PendingIntent
        // so the new "target" extra is delivered. FLAG_IMMUTABLE is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A null channel falls back to the app's default notification channel id.
        String safeChannelId = channelId != null ? channelId : context.getString(R.string.ralvanor_notification_channel_id);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, safeChannelId)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_foreground))
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{100, 1000, 200, 340})
                .setAutoCancel(true);

        builder.setContentIntent(pendingIntent);
        @SuppressLint("MissingPermission") NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The fixed id 1 means each notification replaces the previous one rather than stacking.
        notificationManager.notify(1, builder.build());

    }

}
