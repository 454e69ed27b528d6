package com.ralvanor.ralvanor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralvanor.ralvanor.plugins.BackgroundUploadPlugin;
import com.ralvanor.ralvanor.plugins.WebViewCacheManagerPlugin;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Hosts the Capacitor bridge WebView inside a pull-to-refresh layout, sends back presses to the
 * page's open overlays first, and registers the push token with the GraphQL API.
 */
public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {

    /**
     * Passed with the update flow; onActivityResult runs the check again when a result with this
     * code is not RESULT_OK (-1).
     */
    private static final Integer RESOLVE_REQUEST_CODE = 401;
    public static final Integer UPLOAD_REQUEST_CODE = 333;
    /**
     * Built once when the class loads and shared by every token registration request.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .dns(Dns.SYSTEM)
            .build();

    /**
     * Copies of flags the web page keeps as "true"/"false" strings in CapacitorStorage; handleBack
     * reads them again on every press, and a missing key counts as closed.
     */
    protected boolean messengerDrawerOpen = false;
    protected boolean uiDrawerOpen = false;
    protected boolean bookmarksDialogOpen = false;
    protected boolean categoriesDialogOpen = false;
    protected boolean searchDialogOpen = false;
    protected boolean searchFilterDialogOpen = false;
    protected boolean accountMenuOpen = false;
    protected boolean cartMenuOpen = false;
    protected boolean alertMenuOpen = false;

    /**
     * Time of the press that last showed the exit toast; a second press within 2000 ms exits.
     */
    private long lastBackPressTime;
    private Toast exitToast;

    protected WebView webView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected SharedPreferences prefs;
    protected Window window;

    /**
     * commit() writes synchronously, unlike the apply() used elsewhere, so the value is stored
     * before the caller goes on.
     */
    private void putPreference(String name, String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(name, value);
        edit.commit();
    }

    /**
     * Does nothing unless both checks on the update info pass; a failure to send the intent is
     * only printed.
     */
    private void startAppUpdateFlow(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, RESOLVE_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes at most one overlay per press, in the fixed priority order below. Only when none is
     * open does it go back in history, and at the history root it takes a double press to exit.
     */
    private void handleBack() {
        this.messengerDrawerOpen     = Boolean.parseBoolean(this.prefs.getString("isMessengerDrawerOpen", "false"));
        this.uiDrawerOpen            = Boolean.parseBoolean(this.prefs.getString("isUIDrawerOpen", "false"));
        this.bookmarksDialogOpen     = Boolean.parseBoolean(this.prefs.getString("isBookmarksDialogOpen", "false"));
        this.categoriesDialogOpen    = Boolean.parseBoolean(this.prefs.getString("isCategoriesDialogOpen", "false"));
        this.searchDialogOpen        = Boolean.parseBoolean(this.prefs.getString("isSearchDialogOpen", "false"));
        this.searchFilterDialogOpen  = Boolean.parseBoolean(this.prefs.getString("isSearchFilterDialogOpen", "false"));
        this.accountMenuOpen         = Boolean.parseBoolean(this.prefs.getString("isAccountMenuOpen", "false"));
        this.cartMenuOpen            = Boolean.parseBoolean(this.prefs.getString("isCartMenuOpen", "false"));
        this.alertMenuOpen           = Boolean.parseBoolean(this.prefs.getString("isAlertMenuOpen", "false"));

        if (this.messengerDrawerOpen) {
            // The && guard turns the call into a no-op if the page has not defined the function,
            // so a stale flag does nothing.
            this.webView.evaluateJavascript("window.closeMessengerDrawer && window.closeMessengerDrawer()", null);
        } else if (this.uiDrawerOpen) {
            this.webView.evaluateJavascript("window.closeUIDrawer && window.closeUIDrawer()", null);
        } else if (this.bookmarksDialogOpen) {
            this.webView.evaluateJavascript("window.closeBookmarksDialog && window.closeBookmarksDialog()", null);
        } else if (this.categoriesDialogOpen) {
            this.webView.evaluateJavascript("window.closeCategoriesDialog && window.closeCategoriesDialog()", null);
        } else if (this.searchDialogOpen) {
            this.webView.evaluateJavascript("window.closeSearchDialog && window.closeSearchDialog()", null);
        } else if (this.searchFilterDialogOpen) {
            this.webView.evaluateJavascript("window.closeSearchFilterDialog && window.closeSearchFilterDialog()", null);
        } else if (this.accountMenuOpen) {
            this.webView.evaluateJavascript("window.closeAccountMenu && window.closeAccountMenu()", null);
        } else if (this.cartMenuOpen) {
            this.webView.evaluateJavascript("window.closeCartMenu && window.closeCartMenu()", null);
        } else if (this.alertMenuOpen) {
            this.webView.evaluateJavascript("window.closeAlertMenu && window.closeAlertMenu()", null);
        } else if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            // Exit only on a second back press within two seconds
            long currentTime = System.currentTimeMillis();
            // Presses at 0 ms and 1500 ms exit; presses at 0 and 2500 ms only show the toast again
            // and restart the window.
            if (currentTime - this.lastBackPressTime < 2000L) {
                // Cancelled so the toast does not stay on screen after the task is finished.
                if (this.exitToast != null) this.exitToast.cancel();
                finishAffinity();
            } else {
                this.exitToast = Toast.makeText(this, "Appuyez à nouveau pour quitter", Toast.LENGTH_SHORT);
                this.exitToast.show();
                this.lastBackPressTime = currentTime;
            }
        }
    }

    /**
     * On a usable result the token is saved asynchronously under "FirebaseToken" and its
     * registration is scheduled. Otherwise only the failure is logged.
     */
    private void onFirebaseTokenResult(Task<String> task) {
        if (task.isSuccessful() && task.getResult() != null) {
            String token = task.getResult();
            Log.d("FirebaseToken", "Firebase token: " + token);
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString("FirebaseToken", token);
            edit.apply();
            scheduleTokenRegistration(token);
        } else {
            Log.e("FirebaseToken", "Failed to get Firebase token: " + task.getException());
        }
    }

    /**
     * Stops the spinner at once; the page's handler, if it is defined, does the refresh, and
     * nothing waits for it.
     */
    private void refreshWebView() {
        this.webView.evaluateJavascript("window.myRefreshHandler && window.myRefreshHandler()", null);
        this.swipeRefreshLayout.setRefreshing(false);
    }

    private static WindowInsetsCompat applyTopInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(0, systemBars.top, 0, systemBars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private static WindowInsetsCompat applyTopAndBottomInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets secondaryInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        // Bottom padding is the larger of the two inset types, e.g. 48 and 300 give 300.
        view.setPadding(0, systemBars.top, 0, Math.max(systemBars.bottom, secondaryInsets.bottom));
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * The results of fire-and-forget scripts are not used.
     */
    private static void ignoreJsResult(String s) {
    }

    /**
     * authFrameJson may be null or the text "null"; either one sends the request without
     * authorization. A parse failure or a missing "token" field is logged, and the request is
     * still sent unauthenticated.
     */
    private void registerUserToken(String firebaseToken, String authFrameJson) {
        String authToken = null;
        if (authFrameJson != null) {
            try {
                if (!authFrameJson.equals("null")) {
                    // Unescapes \" and strips one pair of outer quotes, e.g. "{\"token\":\"abc\"}"
                    // becomes {"token":"abc"}.
                    String json = authFrameJson.replaceAll("\\\\\"", "\"");
                    if (json.startsWith("\"") && json.endsWith("\"")) {
                        json = json.substring(1, json.length() - 1);
                    }
                    JSONObject authFrame = new JSONObject(json);
                    // A JSON null token reads back as the string "null" and is treated as no
                    // token.
                    if (!authFrame.getString("token").equals("null")) {
                        authToken = authFrame.getString("token");
                    }
                }
            } catch (Exception e) {
                Log.e("MAIN2", "Error parsing auth token: " + e.toString(), e);
            }
        }
        // Escape the token for the GraphQL string literal and for the JSON body around it
        String graphqlToken = String.valueOf(firebaseToken).replace("\\", "\\\\").replace("\"", "\\\"");
        // quote() adds the JSON escaping and outer quotes, and the substring drops the quotes. The
        // token a"b becomes a\"b for GraphQL, then a\\\"b in the body.
        String quotedToken = JSONObject.quote(graphqlToken);
        String escapedToken = quotedToken.substring(1, quotedToken.length() - 1);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                "{\"operationName\":null,\"variables\":{},\"query\":\"mutation {\\n userTokenAdd(token: \\\"" + escapedToken + "\\\")\\n}\\n\"}");

        Request.Builder requestBuilder = new Request.Builder()
                .url("https://api.marketplace.example/graphql")
                .post(requestBody)
                .addHeader("Content-Type", "application/json;charset=UTF-8")
                .addHeader("Accept", "application/json")
                .addHeader("x-mobile-app-version", "4.0.8")
                .addHeader("accept-language", Locale.getDefault().toLanguageTag());

        // Without a non-empty auth token the token is registered anonymously.
        if (authToken != null && !authToken.isEmpty()) {
            requestBuilder.addHeader("authorization", "Bearer " + authToken);
        }

        // Asynchronous. GraphqlCallback only logs the outcome, and no retry is made.
        httpClient.newCall(requestBuilder.build()).enqueue(new GraphqlCallback(this));

    }


    /**
     * Reads the page's localStorage when it runs, so the registration uses whoever is logged in at
     * that moment.
     */
    private void fetchAuthFrame(final String firebaseToken, Bridge currentBridge) {
        currentBridge.eval("javascript:window.localStorage.getItem('ok-auth-frame');", new ValueCallback<String>() {
            @Override
            public final void onReceiveValue(String s) {
                MainActivity.this.registerUserToken(firebaseToken, s);
            }
        });
    }

    public void checkAppUpdate() {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(result -> MainActivity.this.startAppUpdateFlow(appUpdateManager, result));
    }

    /**
     * Removes only keys that exist, so absent keys cause no write.
     */
    protected void clearPreference(String key) {
        if (this.prefs.contains(key)) {
            this.prefs.edit().remove(key).apply();
        }
    }

    /**
     * Reads the auth frame 2000 ms later on the main thread, using the bridge captured at
     * scheduling time.
     */
    public void scheduleTokenRegistration(final String firebaseToken) {
        final Bridge currentBridge = getBridge();
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> MainActivity.this.fetchAuthFrame(firebaseToken, currentBridge), 2000L);
    }

    /**
     * Back handling touches the WebView, so it always runs on the UI thread.
     */
    public void handleBackPressed() {
        runOnUiThread(() -> MainActivity.this.handleBack());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RESOLVE_REQUEST_CODE && resultCode != RESULT_OK) {
            checkAppUpdate();
        }
        // Only request codes in the half-open range [MIN, MAX) are passed to SocialLogin.
        if (requestCode < GoogleProvider.REQUEST_CODE_MIN || requestCode >= GoogleProvider.REQUEST_CODE_MAX) return;
        PluginHandle pluginHandle = getBridge().getPlugin("SocialLogin");
        if (pluginHandle == null) {
            Log.i("Google Activity Result", "SocialLogin login handle is null");
            return;
        }
        Plugin inst = pluginHandle.getInstance();
        if (inst instanceof SocialLoginPlugin) {
            ((SocialLoginPlugin) inst).handleGoogleLoginIntent(requestCode, intent);
        } else {
            Log.i("Google Activity Result", "SocialLogin plugin instance is not SocialLoginPlugin");
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Same file the page uses: the drawer flags and NotificationTargetUrl are read and written
        // here under this name.
        this.prefs = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
        // Passing null removes the key, so no target URL from an earlier run survives.
        putPreference("NotificationTargetUrl", null);
        // Plugins must be registered before super.onCreate creates the bridge.
        registerPlugin(BackgroundUploadPlugin.class);
        registerPlugin(WebViewCacheManagerPlugin.class);
        registerPlugin(SocialLoginPlugin.class);
        super.onCreate(bundle);

        this.webView = getBridge().getWebView();
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        MobileAds.registerWebView(this.webView);

        FacebookSdk.setApplicationId(this.getString(StringIds.appIdString));
        FacebookSdk.sdkInitialize(this.getApplicationContext());

        // Reset on every launch, so a flag left "true" by an earlier run cannot turn the first
        // back press into a close call.
        clearPreference("isMessengerDrawerOpen");
        clearPreference("isUIDrawerOpen");
        clearPreference("isBookmarksDialogOpen");
        clearPreference("isCategoriesDialogOpen");
        clearPreference("isSearchDialogOpen");
        clearPreference("isSearchFilterDialogOpen");
        clearPreference("isAccountMenuOpen");
        clearPreference("isCartMenuOpen");
        clearPreference("isAlertMenuOpen");

        this.window = getWindow();
        // API 30 and up use setDecorFitsSystemWindows; older versions use the legacy system UI
        // flags.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel_name string also serves as the channel id. The channel is created only
            // when it is absent.
            if (notificationManager.getNotificationChannel(getString(StringIds.channelNameString)) == null) {
                NotificationChannel channel = new NotificationChannel(getString(StringIds.channelNameString), getString(StringIds.channelDescriptionString), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Marketplace notification");
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
            // This id must match the one MainApplication passes to UploadServiceConfig.initialize.
            if (notificationManager.getNotificationChannel("com.ralvanor.backgroundfileupload.channel") == null) {
                notificationManager.createNotificationChannel(new NotificationChannel("com.ralvanor.backgroundfileupload.channel", "Upload channel", NotificationManager.IMPORTANCE_LOW));
            }
        }
        checkAppUpdate();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> MainActivity.this.onFirebaseTokenResult(task));

        // The bridge WebView already has a parent, and addView on a view that has a parent throws
        // IllegalStateException.
        ViewGroup parent = (ViewGroup) this.webView.getParent();
        if (parent != null) parent.removeView(this.webView);

        this.swipeRefreshLayout = new SwipeRefreshLayout(this);
        this.swipeRefreshLayout.addView(this.webView);
        this.swipeRefreshLayout.setOnRefreshListener(() -> MainActivity.this.refreshWebView());
        ViewCompat.setOnApplyWindowInsetsListener(this.swipeRefreshLayout, (view, insets) -> MainActivity.applyTopInsets(view, insets));
        // Page scripts see this as window.AndroidBridge; only its @JavascriptInterface methods can
        // be called.
        this.webView.addJavascriptInterface(new JsBridge(this), "AndroidBridge");
        setContentView(this.swipeRefreshLayout);
        ViewCompat.setOnApplyWindowInsetsListener(this.swipeRefreshLayout, (view, insets) -> MainActivity.applyTopAndBottomInsets(view, insets));
        // The enabled callback takes every back press, so the app exits only through
        // finishAffinity in handleBack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MainActivity.this.handleBackPressed();
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String target;
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        if (action != null && action.equals("android.intent.action.VIEW") && "https".equals(intent.getScheme())) {
            String dataString = intent.getDataString();
            // Only links into the app's own site are opened in the bridge WebView.
            if (URLUtil.isValidUrl(dataString) && dataString.startsWith("https://app.marketplace.example/")) {
                // Quotes become %22 because the URL goes inside a double-quoted JS string below.
                final String escapedUrl = dataString.replace("\"", "%22");
                // At the app root the URL is stored under NotificationTargetUrl instead of
                // navigating right away.
                if (bridge.getWebView().getUrl().equals("https://app.marketplace.example/")) {
                    putPreference("NotificationTargetUrl", escapedUrl);
                } else {
                    bridge.eval("window.location  = \"" + escapedUrl + "\"; ", new ValueCallback<String>() {
                        @Override
                        public final void onReceiveValue(String s) {
                            MainActivity.ignoreJsResult(s);
                        }
                    });
                }
            }
        }
        String firebaseToken = null;
        if (extras != null) {
            target = extras.getString("target");
            firebaseToken = extras.getString("FirebaseToken");
        } else {
            target = null;
        }
        // NotificationActivity hands its notification's URL on through Config.override_url.
        if (target == null && Config.override_url != null && !Config.override_url.isEmpty()) {
            target = Config.override_url;
            Config.override_url = "";
        }
        // A token carried in the extras is registered again 2000 ms later, only when it is the one
        // FirebaseMessageReceiver saved, so another app cannot hand in a token of its own.
        if (firebaseToken != null && firebaseToken.equals(this.prefs.getString("FirebaseToken", null))) {
            scheduleTokenRegistration(firebaseToken);
        }
        if (target != null) {
            final Bridge currentBridge = getBridge();
            // Only valid https targets on the app's own site are used; anything else is ignored.
            if (URLUtil.isValidUrl(target) && target.startsWith("https://app.marketplace.example/")) {
                try {
                    final String escapedTarget = target.replace("\"", "%22");
                    if (currentBridge.getWebView().getUrl().equals("https://app.marketplace.example/")) {
                        putPreference("NotificationTargetUrl", escapedTarget);
                    } else {
                        String script = "window.location  = \"" + escapedTarget + "\"; ";
                        currentBridge.eval(script, new ValueCallback<String>() {
                            @Override
                            public final void onReceiveValue(String s) {
                                MainActivity.ignoreJsResult(s);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Later getIntent() calls return this intent instead of the launch intent.
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, replacing the client with a fresh subclass each time.
        bridge.getWebView().setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // Requests to this host are not handled by the bridge
                if (webResourceRequest.getUrl().getHost().equals("links.marketplace.example"))
                    return new WebViewClient().shouldInterceptRequest(webView, webResourceRequest);
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }
        });
    }
}
