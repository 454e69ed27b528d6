/*
 * Exercises MainActivity's shell behaviour on a launched app: back handling across page overlays,
 * pull-to-refresh, deep links and notification targets, the Play update flow, activity-result
 * routing, the request interceptor and the AndroidBridge JavaScript interface. The page keeps
 * overlay state in SharedPreferences as "is<Name>Open" strings, and the tests write these
 * directly. Private members are reached by reflection where no public hook exists. Most results
 * are read back from the JavaScript last evaluated in the WebView or from Robolectric shadows.
 */
package com.ralvanor.ralvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * The order matters: back closes the first open overlay in this list, so the test opens all of
     * them and expects them closed from the front.
     */
    private static final String[] OVERLAYS = { "MessengerDrawer", "UIDrawer", "BookmarksDialog", "CategoriesDialog",
            "SearchDialog", "SearchFilterDialog", "AccountMenu", "CartMenu", "AlertMenu" };
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch();
    }

    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void backClosesOpenOverlaysOneAtATimeInOrder() {
        for (String overlay : OVERLAYS) {
            // The flags are the strings "true" and "false", not booleans.
            activity.prefs.edit().putString("is" + overlay + "Open", "true").commit();
        }
        for (String overlay : OVERLAYS) {
            back();
            // Each press only asks the page to close that overlay. The test then marks it closed,
            // as the page would, so the next press moves to the next overlay.
            assertEquals("window.close" + overlay + " && window.close" + overlay + "()", AppHost.lastJs(activity));
            activity.prefs.edit().putString("is" + overlay + "Open", "false").commit();
        }
        // With no overlay open and history available, back goes back once in the WebView instead
        // of exiting.
        shadowOf(activity.webView).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }

    @Test
    public void backAtRootExitsOnlyOnASecondPressWithinTwoSeconds() throws Exception {
        // At the root, a first press only shows a toast. After 2.1 s the next press counts as a
        // first press again, giving a second toast and no finish. A third press right after that
        // finishes the activity.
        back();
        assertEquals("Appuyez à nouveau pour quitter", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        back();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullToRefreshCallsThePageHandlerAndStopsTheSpinner() throws Exception {
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // invoked directly, as a pull would invoke it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        activity.swipeRefreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefreshLayout)).onRefresh();
        assertEquals("window.myRefreshHandler && window.myRefreshHandler()", AppHost.lastJs(activity));
        // The app stops the spinner right away and does not wait for the page's handler.
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void linksAndTargetsAreStoredAtTheRootAndNavigateElsewhere() {
        String link = "https://app.marketplace.example/annonce/42?ref=\"mail\"";
        // An ACTION_VIEW link is stored as the notification target with its quotes
        // percent-encoded, so "mail" becomes %22mail%22.
        AppHost.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals("https://app.marketplace.example/annonce/42?ref=%22mail%22",
                activity.prefs.getString("NotificationTargetUrl", null));

        // Once the WebView is off its start URL, a target extra navigates by assigning
        // window.location after the looper runs.
        activity.webView.loadUrl("https://app.marketplace.example/compte");
        AppHost.controller.newIntent(new Intent().putExtra("target", "https://app.marketplace.example/messages"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.location  = \"https://app.marketplace.example/messages\"; ", AppHost.lastJs(activity));

        // Both paths ignore a javascript: URL, another host, and plain http on the app host, so
        // the last JavaScript is still the earlier navigation.
        for (String foreign : new String[] { "javascript:alert(1)", "https://evil.example/login", "http://app.marketplace.example/a" }) {
            AppHost.controller.newIntent(new Intent().putExtra("target", foreign));
            AppHost.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(foreign)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.location  = \"https://app.marketplace.example/messages\"; ", AppHost.lastJs(activity));
    }

    @Test
    public void updateFlowStartsOnlyForAnAllowedImmediateUpdate() throws Exception {
        // startAppUpdateFlow is private, so it is invoked by reflection with a
        // FakeAppUpdateManager and that manager's own update info.
        Method startFlow = MainActivity.class.getDeclaredMethod("startAppUpdateFlow", AppUpdateManager.class, AppUpdateInfo.class);
        startFlow.setAccessible(true);
        FakeAppUpdateManager play = new FakeAppUpdateManager(activity);
        // The second argument is the allowed update type: with 0 no immediate flow appears, with 1
        // it does.
        play.setUpdateAvailable(309, 0);
        startFlow.invoke(activity, play, play.getAppUpdateInfo().getResult());
        assertFalse(play.isImmediateFlowVisible());
        play.setUpdateAvailable(309, 1);
        startFlow.invoke(activity, play, play.getAppUpdateInfo().getResult());
        assertTrue(play.isImmediateFlowVisible());
    }

    @Test
    public void updateIsCheckedAgainAfterANotOkResultForItsRequest() {
        ShadowLog.clear();
        // For request code 401, an OK result logs nothing under PlayCore, while a cancelled result
        // triggers a new update check that logs.
        activity.onActivityResult(401, Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag("PlayCore").isEmpty());
        activity.onActivityResult(401, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowLog.getLogsForTag("PlayCore").isEmpty());
    }

    @Test
    public void onlySignInResultsInItsRangeReachSocialLogin() {
        ShadowLog.clear();
        // Codes just below and just above the SocialLogin range are not passed on. 56000 is inside
        // the range and produces exactly one log entry.
        activity.onActivityResult(55999, Activity.RESULT_OK, null);
        activity.onActivityResult(56100, Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag("SocialLogin").isEmpty());
        activity.onActivityResult(56000, Activity.RESULT_OK, new Intent());
        assertEquals(1, ShadowLog.getLogsForTag("SocialLogin").size());
    }

    @Test
    public void requestsToTheLinksHostBypassTheBridge() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("proxied"));
            server.enqueue(new MockResponse().setBody("proxied"));
            // The interceptor path carries the target URL in u, here the mock server's page,
            // encoded.
            String path = "/_capacitor_http_interceptor_?u=" + Uri.encode(server.url("/page").toString());
            // On the links host the interceptor returns null, which leaves the WebView to load the
            // request itself, and the server sees nothing. The app host gets a proxied 200 and one
            // server hit.
            assertNull(intercept("https://links.marketplace.example" + path));
            assertEquals(0, server.getRequestCount());
            assertEquals(200, intercept("https://app.marketplace.example" + path).getStatusCode());
            assertEquals(1, server.getRequestCount());
        }
    }

    private android.webkit.WebResourceResponse intercept(String url) {
        // A minimal GET request in which only the URL varies: no headers, not a main frame, no
        // redirect and no gesture.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request);
    }

    @Test
    public void jsBridgeThemesReloadsAndTogglesPullToRefresh() {
        // The page-facing interface is registered as AndroidBridge, separate from Capacitor's
        // androidBridge handler.
        JsBridge page = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
        page.setTheme(true, "#112233");
        // setTheme(true, ...) clears both appearance bits in mask 24 and setTheme(false, ...) sets
        // them. The colour string becomes the WebView background, so #445566 reads back as opaque
        // 0xFF445566.
        assertEquals(0, activity.window.getInsetsController().getSystemBarsAppearance() & 24);
        page.setTheme(false, "#445566");
        assertEquals(24, activity.window.getInsetsController().getSystemBarsAppearance() & 24);
        assertEquals(0xFF445566, shadowOf(activity.webView).getBackgroundColor());

        ViewGroup decor = (ViewGroup) activity.window.getDecorView();
        // Insets of 48 at the top and 96 at the bottom make the app add two tagged guard views to
        // the decor view. Each is painted in the theme colour and is as tall as its inset.
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 96)).build());
        int guards = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if ("CAP_FIX_STATUS".equals(child.getTag()) || "CAP_FIX_NAV".equals(child.getTag())) {
                guards++;
                assertEquals(0xFF445566, ((ColorDrawable) child.getBackground()).getColor());
                assertEquals("CAP_FIX_STATUS".equals(child.getTag()) ? 48 : 96, child.getLayoutParams().height);
            }
        }
        assertEquals(2, guards);

        page.reloadApp();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        page.togglePullToRefresh(false);
        assertFalse(activity.swipeRefreshLayout.isEnabled());
        // A colour given in rgb() form ends with a background colour of 0 instead of keeping the
        // previous one.
        page.setTheme(true, "rgb(1, 2, 3)");
        assertEquals(0, shadowOf(activity.webView).getBackgroundColor());
    }
}
