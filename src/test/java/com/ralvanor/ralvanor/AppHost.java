/*
 * Every Robolectric test here shares this helper, and launch() must run first: it builds the
 * activity and stores the controller that tests reuse to deliver new intents. send() and answer()
 * are split so a test can act between posting a plugin call and waiting for its reply, and call()
 * joins the two. answer() and until() both poll the main looper with short sleeps, because plugin
 * work done on other threads posts its results back there. Both give up after 4000 rounds with an
 * AssertionError.
 */
package com.ralvanor.ralvanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Gives the app what a device gives it and Robolectric does not (an installed WebView, the
 * manifest's content providers), starts it through its launcher, and talks to it as the web page
 * does, through the bridge's androidBridge.postMessage.
 */
final class AppHost {
    /**
     * Set by each launch() and static, so tests can call newIntent on the activity that launch()
     * last started.
     */
    static ActivityController<MainActivity> controller;
    /**
     * Counts across the whole JVM, so callback ids never repeat between calls or tests.
     */
    private static int callbackIds;

    private AppHost() {
    }

    @SuppressWarnings("unchecked")
    static MainActivity launch() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Each provider listed for the package is created with its own ProviderInfo, so
        // authorities such as the FileProvider's resolve as they would on a device.
        for (ProviderInfo info : pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        // The activity class is read from the launcher intent rather than named, so the test goes
        // through the manifest's launcher entry.
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(activity, launch).setup();
        return controller.get();
    }

    /** Posts a plugin call as the page's Capacitor runtime does; returns its callback id. */
    static String send(MainActivity activity, String plugin, String method, String options) throws Exception {
        // Pre-increment makes the first id cb1, then cb2, and so on.
        String callbackId = "cb" + ++callbackIds;
        // This is the handler the page itself calls when it posts a message to the native side.
        MessageHandler handler = (MessageHandler) shadowOf(activity.webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** Runs the main looper until the page is sent the answer for that callback id. */
    static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 4000; i++) {
            // An idle looper may still get tasks posted later from background threads, so the loop
            // waits 5 ms instead of failing.
            if (main.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            main.runOneTask();
            String js = lastJs(activity);
            // Only evaluated JavaScript that names this callback id counts. The answer is the text
            // between the first '(' and the last character, so f({...}) gives {...}.
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
            }
        }
        throw new AssertionError("no answer for " + callbackId);
    }

    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, send(activity, plugin, method, options));
    }

    static String lastJs(MainActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** Runs the main looper, and what it posts, until the condition holds. */
    static void until(java.util.function.BooleanSupplier condition) throws Exception {
        // idle() runs every queued task, including tasks posted while running, before the
        // condition is checked again.
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }
}
