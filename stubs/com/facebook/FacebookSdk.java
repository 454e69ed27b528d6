// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): it keeps the application id
// it is given and talks to no server.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static volatile String applicationId;

    private FacebookSdk() {
    }

    public static void setApplicationId(String applicationId) {
        FacebookSdk.applicationId = applicationId;
    }

    /**
     * Only logs a line here; the real call sets up the SDK.
     */
    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "Stand-in for application " + applicationId + ", no Facebook service here");
    }
}
