/*
 * Launches the app as the tests do and prints to standard output the activity's lifecycle state,
 * its content view tree, the WebView URL, the names of the plugins on the bridge, and each
 * notification channel with its name and importance. Nothing is asserted; the output is only for
 * reading.
 */
package com.ralvanor.ralvanor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start for a person (README): launches it as AppHost does and prints what the screen
 * holds. Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void printScreen() throws Exception {
        MainActivity activity = AppHost.launch();
        StringBuilder out = new StringBuilder("\n").append(activity.getComponentName().flattenToShortString())
                .append(" is ").append(activity.getLifecycle().getCurrentState()).append("; its content view:\n");
        print(activity.findViewById(android.R.id.content), "  ", out);
        out.append("WebView URL: ").append(activity.webView.getUrl()).append('\n');
        // The bridge's plugin map is private, so it is read by reflection, and only its keys, the
        // plugin names, are printed.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        out.append("Plugins: ").append(((Map<?, ?>) plugins.get(activity.getBridge())).keySet()).append('\n');
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            out.append("Notification channel: ").append(channel.getId()).append(" \"").append(channel.getName())
                    .append("\", importance ").append(channel.getImportance()).append('\n');
        }
        System.out.println(out);
    }

    /**
     * Writes one line per view, indented two more spaces at each depth, then recurses into the
     * children in order. Each line gives the class, the resource entry name when the view has an
     * id, the measured size and whether the view is shown or disabled.
     */
    private static void print(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getName());
        // getResourceEntryName needs a real resource id, so views without an id print no name.
        if (view.getId() != View.NO_ID) {
            out.append(" id/").append(view.getResources().getResourceEntryName(view.getId()));
        }
        out.append(" measured ").append(view.getMeasuredWidth()).append('x').append(view.getMeasuredHeight())
                .append(view.isShown() ? " shown" : " hidden").append(view.isEnabled() ? "" : " disabled").append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
