/*
 * Receives Firebase Cloud Messaging pushes and shows or removes system notifications based on
 * their data payload. A new registration token is saved in the default shared preferences, and the
 * device then subscribes to the "all" topic. Each message carries an integer id and an action.
 * "show" reads the title and text from the payload, while "show_generic" picks the fields for the
 * language saved in preferences. Both build a notification whose tap opens NotificationActivity
 * with the payload's url. "hide" and "hide_generic" cancel the notification with the same id,
 * using the tag and id scheme the show branch used for the running API level.
 */
package com.ralvanor.ralvanor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Each new token overwrites the previous value under "app_token".
        editor.putString("app_token", token);
        editor.commit();
        // The topic subscription is repeated on every token refresh.
        FirebaseMessaging.getInstance().subscribeToTopic("all");

    }



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A missing key makes get return null, so toString throws. That exception, or a
        // non-numeric id, falls into the catch, which logs it and drops the message.
        try {

            final Map<String, String> data = remoteMessage.getData();
            // The same id is the notification id, the PendingIntent request code and, on API 21 to
            // 25, the tag. So a later "hide" with id 42 targets the notification that "show" with
            // id 42 posted.
            final int id = Integer.parseInt(data.get("id").toString());
            final String action = data.get("action").toString();


            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Any action other than these four values falls through both branches and does
            // nothing.
            if (action.equals("show") || action.equals("show_generic")) {
                // Both show actions require url, so a message without it is dropped.
                String url = data.get("url").toString();
                String context_text = "";
                String title = "Ralvanor.com";
                String mute = "";
                if (action.equals("show"))
                {
                    context_text = data.get("message").toString();
                    // mute is read only for "show", and may be missing (read as "null"). Only the
                    // API 21–25 branch checks it.
                    mute = String.valueOf(data.get("mute"));
                    title = data.get("title").toString();
                    // An empty title falls back to the default, but a missing title key throws and
                    // drops the message.
                    if (title.equals("")) {
                        title = "Ralvanor.com";
                    }
                }
                if (action.equals("show_generic"))
                {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    // "fr" is used when no language is saved, and any value other than "ar" or
                    // "en" also reads the French fields.
                    String lang = settings.getString("language", "fr");
                    if (lang.equals("ar"))
                    {
                        context_text = data.get("text_ar").toString();
                        title = data.get("title_ar").toString();
                        if (title.equals("")) {
                            title = "وادكنيس";
                        }
                    } else if (lang.equals("en")) {
                        context_text = data.get("text_en").toString();
                        title = data.get("title_en").toString();
                        if (title.equals("")) {
                            title = "Ralvanor.com";
                        }
                    } else {
                        context_text = data.get("text_fr").toString();
                        title = data.get("title_fr").toString();
                        if (title.equals("")) {
                            title = "Ralvanor.com";
                        }
                    }

                }
                Intent activity_intent = new Intent(this, NotificationActivity.class);
                // With CLEAR_TOP, activities above an existing NotificationActivity are closed.
                // With SINGLE_TOP, an instance already on top receives the intent instead of a new
                // one being created.
                activity_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity_intent.putExtra("url", url);
                // Using id as the request code keeps a separate PendingIntent, and so a separate
                // url, per id. A repeated id replaces the earlier extras because of
                // FLAG_UPDATE_CURRENT.
                PendingIntent activity_pending_intent = PendingIntent.getActivity(this, id,
                        activity_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                // The three API ranges don't overlap, so exactly one of the builders runs.
                if (Build.VERSION.SDK_INT < 21) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.logo_notification)
                            .setContentTitle(title)
                            .setContentText(context_text)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setTicker(context_text)
                            .setVibrate(new long[]{1000, 1000, 1000})
                            .setLights(Color.BLUE, 500, 500)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSound(soundUri)
                            .setContentIntent(activity_pending_intent);

                    manager.notify(id, builder.build());
                }
                if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
                    Notification noti = new Notification.Builder(this)
                            .setContentTitle(title)
                            .setContentText(context_text)
                            .setSmallIcon(R.drawable.logo_notification)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setTicker(context_text)
                            .setVibrate(new long[]{1000, 1000, 1000})
                            .setStyle(new Notification.BigTextStyle().bigText(context_text))
                            .setLights(Color.BLUE, 500, 500)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(activity_pending_intent)
                            .build();
                    // Only a mute value of exactly "1" leaves the sound off. Sound is attached to
                    // the built notification through its field, not the builder.
                    if (!mute.equals("1")) {
                        noti.sound = soundUri;
                    }
                    // Posted with tag String.valueOf(id) and id 0, so the hide branch must cancel
                    // with the same pair.
                    manager.notify(String.valueOf(id), 0, noti);
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    // The channel id is always "default", so every message recreates one shared
                    // channel. For a channel that already exists, Android updates only its name
                    // and description, which here become the latest message's title and text.
                    NotificationChannel channel = new NotificationChannel("default", title, importance);
                    channel.setDescription(context_text);
                    channel.enableLights(true);
                    channel.setLightColor(Color.BLUE);
                    channel.enableVibration(true);
                    // On API 26+ vibration, lights and sound come from the channel, not the
                    // notification builder.
                    channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    channel.setSound(soundUri, null);
                    channel.setShowBadge(true);

                    manager.createNotificationChannel(channel);
                    Notification.Builder builder = new Notification.Builder(this, channel.getId())
                            .setContentTitle(title)
                            .setContentText(context_text)
                            .setSmallIcon(R.drawable.logo_notification)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setTicker(context_text)
                            .setContentIntent(activity_pending_intent);
                    Notification notification = builder.build();
                    manager.notify(id, notification);
                }
            }

            // Hiding needs only id and action, so no url or text fields are required.
            if (action.equals("hide") || action.equals("hide_generic")) {
                if (Build.VERSION.SDK_INT < 21) {
                    manager.cancel(id);
                }
                if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
                    // This matches the tag and id pair used when posting on these API levels.
                    manager.cancel(String.valueOf(id), 0);
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    manager.cancel(id);
                }
            }

        }catch (Exception e)
        {
            Log.e("MyFirebaseMsgService", "Message dropped: " + e);
        }
    }

    private void sendNotification(String messageBody) {

    }

    @Override
    public void onDeletedMessages() {

    }
}
