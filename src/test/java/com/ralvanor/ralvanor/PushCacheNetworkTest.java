/*
 * Covers the push notification receiver, NotificationActivity, the cache plugin and the network
 * check, each against a freshly launched MainActivity. Push messages are built as RemoteMessage
 * bundles and fed straight to the receiver's callbacks. The effects are then read back from the
 * NotificationManager shadow, from SharedPreferences, or from the JavaScript last evaluated in the
 * WebView. Intents the app starts are delivered back to the running activity through
 * AppHost.controller.newIntent, as the system would deliver them.
 */
package com.ralvanor.ralvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushCacheNetworkTest {
    private MainActivity activity;
    private FirebaseMessageReceiver receiver;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch();
        // The receiver is a service built and created directly; its callbacks are then called by
        // hand.
        receiver = Robolectric.buildService(FirebaseMessageReceiver.class).create().get();
    }

    /**
     * With a title, the bundle carries the notification keys, so RemoteMessage holds a
     * notification with a fixed body. With a null title it is a data-only message carrying just
     * the target.
     */
    private static RemoteMessage message(String title, String channel, String target) {
        Bundle bundle = new Bundle();
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", "Vous avez un nouveau message");
            bundle.putString("gcm.n.android_channel_id", channel);
        }
        bundle.putString("target", target);
        return new RemoteMessage(bundle);
    }

    private Notification shown() {
        // The receiver posts under id 1 every time, so this always returns the latest
        // notification.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void notificationMessageIsShownOnItsChannelAndItsTapOpensTheTarget() {
        // An explicit channel id is used as given.
        receiver.onMessageReceived(message("Promo", "promo", null));
        assertEquals("promo", shown().getChannelId());
        String target = "https://app.marketplace.example/messages/7";
        // With no channel id, the notification falls back to the channel named by the channel_name
        // resource.
        receiver.onMessageReceived(message("Nouveau message", null, target));
        Notification notification = shown();
        assertEquals(activity.getString(R.string.channel_name), notification.getChannelId());
        assertEquals("Nouveau message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Vous avez un nouveau message", notification.extras.getString(Notification.EXTRA_TEXT));

        // The tap intent opens MainActivity, and delivering that intent stores the message's
        // target under NotificationTargetUrl.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        AppHost.controller.newIntent(tap);
        assertEquals(target, activity.prefs.getString("NotificationTargetUrl", null));
    }

    @Test
    public void dataOnlyMessageShowsNothing() {
        receiver.onMessageReceived(message(null, null, "https://app.marketplace.example/messages/8"));
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenIsSavedAndHandedToMainActivityForRegistration() {
        // A FirebaseToken extra for a token the receiver never saved must not lead to the auth
        // frame read, even after two seconds of looper time.
        AppHost.controller.newIntent(new Intent().putExtra("FirebaseToken", "another-apps-token"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals("javascript:window.localStorage.getItem('ok-auth-frame');", AppHost.lastJs(activity));
        // onNewToken both saves the token in prefs and starts MainActivity with it as an extra.
        // Delivering that intent makes MainActivity read ok-auth-frame from localStorage within
        // two seconds.
        receiver.onNewToken("fcm-token-9");
        assertEquals("fcm-token-9", activity.prefs.getString("FirebaseToken", null));
        Intent handed = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("fcm-token-9", handed.getStringExtra("FirebaseToken"));
        AppHost.controller.newIntent(handed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("javascript:window.localStorage.getItem('ok-auth-frame');", AppHost.lastJs(activity));
    }

    @Test
    public void notificationActivityHandsItsUrlToMainActivityAsATarget() {
        String url = "https://app.marketplace.example/annonce/9";
        // create() alone is enough: during onCreate, NotificationActivity forwards its url extra
        // to MainActivity and finishes.
        ActivityController<NotificationActivity> notification = Robolectric.buildActivity(NotificationActivity.class,
                new Intent().putExtra("url", url)).create();
        Intent opened = shadowOf(notification.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(notification.get().isFinishing());
        AppHost.controller.newIntent(opened);
        assertEquals(url, activity.prefs.getString("NotificationTargetUrl", null));

        // Without a url extra, NotificationActivity still finishes at once.
        ActivityController<NotificationActivity> bare = Robolectric.buildActivity(NotificationActivity.class).create();
        assertTrue(bare.get().isFinishing());
    }

    @Test
    public void cachePluginReportsAndCleansTheCache() throws Exception {
        // A one-byte file in the cache directory is enough for the plugin to report a cache with a
        // record.
        File cached = new File(activity.getCacheDir(), "page.bin");
        Files.write(cached.toPath(), new byte[] { 1 });
        JSONObject info = AppHost.call(activity, "WebViewCacheManager", "getWebViewCacheInfo", "{}").getJSONObject("data");
        assertTrue(info.getBoolean("hasCache"));
        assertEquals("WebView Cache", info.getJSONArray("records").getJSONObject(0).getString("displayName"));

        JSONObject cleaned = AppHost.call(activity, "WebViewCacheManager", "cleanWebViewCache", "{}").getJSONObject("data");
        assertTrue(cleaned.getBoolean("success"));
        // Cleaning both clears the WebView's own cache and deletes the files in the cache
        // directory, so the next report is empty.
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertFalse(cached.exists());
        info = AppHost.call(activity, "WebViewCacheManager", "getWebViewCacheInfo", "{}").getJSONObject("data");
        assertFalse(info.getBoolean("hasCache"));
        assertEquals(0, info.getJSONArray("records").length());
    }

    @Test
    public void networkCheckLooksUpTheHostOnceAndNeedsANetwork() {
        // check_dns_required is static state shared across tests, so it is set first. With a
        // timeout of 0 the check passes but the flag stays set. With 5000 ms the host is resolved
        // and the flag is cleared, so later calls pass without it. Removing the active network
        // makes the check fail and sets the flag again.
        Config.check_dns_required = true;
        assertTrue(Config.isNetworkAvailable(activity, 0));
        assertTrue(Config.check_dns_required);
        assertTrue(Config.isNetworkAvailable(activity, 5000));
        assertFalse(Config.check_dns_required);
        assertTrue(Config.isNetworkAvailable(activity, 5000));
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(Config.isNetworkAvailable(activity, 5000));
        assertTrue(Config.check_dns_required);
    }
}
