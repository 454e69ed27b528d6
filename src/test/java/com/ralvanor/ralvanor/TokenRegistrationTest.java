/*
 * Tests how a new push token reaches the GraphQL API. FirebaseMessageReceiver hands the token to
 * MainActivity, which reads the page's auth frame from localStorage and posts a mutation to a mock
 * HTTPS server on port 443. The request that arrives is then checked for its bearer header, app
 * version header and escaped body. The same file also checks GraphqlCallback's log lines for HTTP
 * errors and failures, and the index codes ExceptionMatcher returns.
 */
package com.ralvanor.ralvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The GraphQL endpoint's host resolves to this machine (src/test/resources/hosts), whose test certificate is trusted. */
@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {
    /**
     * There is one mock server per test instance; start() binds it before launch and stop() shuts
     * it down.
     */
    private final MockWebServer api = new MockWebServer();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The store named by javax.net.ssl.trustStore also supplies the server's key, so the
        // certificate the server presents is the one the client trusts.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // The second argument is false, so the server speaks TLS directly with no proxy tunnel.
        api.useHttps(tls.getSocketFactory(), false);
        // The server binds to whatever address the API host name resolves to, on the default HTTPS
        // port, so the app's API URL reaches it unchanged.
        api.start(InetAddress.getByName("api.marketplace.example"), 443);
        activity = AppHost.launch();
    }

    @After
    public void stop() throws IOException {
        api.shutdown();
    }

    /** Hands MainActivity a new token through FirebaseMessageReceiver, and answers its auth frame read. */
    private RecordedRequest register(String token, String authFrame) throws Exception {
        Robolectric.buildService(FirebaseMessageReceiver.class).create().get().onNewToken(token);
        // The intent onNewToken started is delivered back to the running activity, and two seconds
        // of looper time let it issue the auth frame read.
        AppHost.controller.newIntent(shadowOf(activity.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("javascript:window.localStorage.getItem('ok-auth-frame');", AppHost.lastJs(activity));
        // The frame is passed as the JavaScript callback's value, in the same form the WebView
        // would hand it over: a JSON string literal, the text null, or Java null.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(authFrame);
        // Waits up to 10 s; a null result means no request arrived.
        return api.takeRequest(10, TimeUnit.SECONDS);
    }

    @Test
    public void tokenIsRegisteredWithTheBearerOfTheAuthFrame() throws Exception {
        api.enqueue(new MockResponse().setBody("{\"data\":{\"userTokenAdd\":true}}"));
        // The token holds a quote to show it is escaped inside the GraphQL string. The frame is
        // the JSON-encoded text of {"token":"jwt-1"}, whose token becomes the bearer.
        RecordedRequest request = register("fcm:a\"b", "\"{\\\"token\\\":\\\"jwt-1\\\"}\"");
        assertEquals("/graphql", request.getPath());
        assertEquals("Bearer jwt-1", request.getHeader("authorization"));
        assertEquals("4.0.8", request.getHeader("x-mobile-app-version"));
        assertEquals("{\"operationName\":null,\"variables\":{},\"query\":\"mutation {\\n userTokenAdd(token: \\\"fcm:a\\\\\\\"b\\\")\\n}\\n\"}",
                request.getBody().readUtf8());
    }

    @Test
    public void frameWithoutAUsableTokenRegistersAnonymously() throws Exception {
        // A Java null, JSON null, text that is not JSON, and a frame whose token is null all still
        // send the mutation, but with no authorization header.
        for (String frame : new String[] { null, "null", "not json", "\"{\\\"token\\\":null}\"" }) {
            api.enqueue(new MockResponse());
            assertNull(frame, register("fcm-2", frame).getHeader("authorization"));
        }
    }

    @Test
    public void callbackLogsTheCodeAndTheBodyOfAnError() throws Exception {
        api.enqueue(new MockResponse().setResponseCode(400).setBody("{\"errors\":[\"bad token\"]}"));
        register("fcm-3", "null");
        // The response is handled off the main thread, so the test waits until both log lines
        // exist: the code first, then the body.
        AppHost.until(() -> ShadowLog.getLogsForTag("PushNotification").size() >= 2);
        assertEquals("Response code: 400", ShadowLog.getLogsForTag("PushNotification").get(0).msg);
        assertEquals("Error response: {\"errors\":[\"bad token\"]}", ShadowLog.getLogsForTag("PushNotification").get(1).msg);
    }

    @Test
    public void callbackTellsDnsTimeoutAndTlsFailuresApart() {
        // onFailure is called directly with a null call. Each exception class gets its own log
        // message prefix, and a plain IOException falls to the generic one.
        GraphqlCallback callback = new GraphqlCallback(activity);
        callback.onFailure(null, new UnknownHostException("api.marketplace.example"));
        callback.onFailure(null, new SocketTimeoutException());
        callback.onFailure(null, new SSLHandshakeException("bad certificate"));
        callback.onFailure(null, new IOException("reset"));
        String[] expected = { "DNS resolution failed", "Connection timed out", "SSL/TLS handshake failed", "Network I/O error" };
        for (int i = 0; i < expected.length; i++) {
            assertTrue(ShadowLog.getLogsForTag("PushNotification").get(i).msg.startsWith(expected[i]));
        }
    }

    @Test
    public void exceptionMatcherGivesTheFirstMatchFromStartOrItsMissCodes() {
        Object[] types = RetryableExceptions.getExceptionTypes();
        // SSLHandshakeException matches at index 2 of the retryable types. Starting the search for
        // UnknownHostException at index 1 misses and gives -2, and a null value gives -1. Any
        // objects can be matched, so "b" is found at 1.
        assertEquals(2, ExceptionMatcher.indexOfMatch(new SSLHandshakeException("x"), 0, types));
        assertEquals(-2, ExceptionMatcher.indexOfMatch(new UnknownHostException(), 1, types));
        assertEquals(-1, ExceptionMatcher.indexOfMatch(null, 0, types));
        assertEquals(1, ExceptionMatcher.indexOfMatch("b", 0, new Object[] { "a", "b" }));
    }
}
