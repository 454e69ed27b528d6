/*
 * Checks the state a launch through the launcher intent leaves behind: the web app loaded at its
 * start URL inside the pull-to-refresh layout, three plugins registered on the bridge, and both
 * notification channels created.
 */
package com.ralvanor.ralvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsThroughLauncherWithWebAppPluginsAndChannels() throws Exception {
        MainActivity activity = AppHost.launch();

        assertEquals("https://app.marketplace.example/", activity.webView.getUrl());
        // The WebView must be the direct child of the SwipeRefreshLayout for a pull to refresh it.
        assertSame(activity.swipeRefreshLayout, activity.webView.getParent());
        for (String plugin : new String[] { "BackgroundUpload", "WebViewCacheManager", "SocialLogin" }) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One channel is looked up by the id held in the channel_name string resource, the other
        // by a fixed id.
        assertNotNull(notifications.getNotificationChannel(activity.getString(R.string.channel_name)));
        assertNotNull(notifications.getNotificationChannel("com.ralvanor.backgroundfileupload.channel"));
    }
}
