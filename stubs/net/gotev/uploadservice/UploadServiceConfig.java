// Replacement for the upload library (net.gotev:uploadservice 4.x, which no registry here serves):
// its configuration, with only the members this app calls. initialize also listens for the cancel
// actions of the upload notifications.
package net.gotev.uploadservice;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import net.gotev.uploadservice.extensions.ContextExtensionsKt;
import net.gotev.uploadservice.okhttp.OkHttpStack;

public final class UploadServiceConfig {
    static String defaultNotificationChannel;
    /**
     * Defaults to an OkHttpStack here; the library's default is HurlStack.
     */
    static OkHttpStack httpStack = new OkHttpStack();

    private UploadServiceConfig() {
    }

    /**
     * The debug flag is ignored here; the library turns on its own logging with it.
     */
    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        UploadServiceConfig.defaultNotificationChannel = defaultNotificationChannel;
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UploadService.stopUpload(intent.getStringExtra(ContextExtensionsKt.EXTRA_UPLOAD_ID));
            }
        }, new IntentFilter(ContextExtensionsKt.ACTION_CANCEL_UPLOAD), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static void setHttpStack(OkHttpStack httpStack) {
        UploadServiceConfig.httpStack = httpStack;
    }
}
