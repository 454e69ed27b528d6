// Replacement for the upload library (net.gotev:uploadservice 4.x, which no registry here serves):
// runs each upload through the configured OkHttp client, shows its notifications and tells the
// observers, on the main thread, of its progress and outcome; stopUpload cancels one.
package net.gotev.uploadservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Unlike the library, where UploadService is an Android Service that holds the uploads, this is a
 * static helper: each call runs on OkHttp's own threads and no Service runs for it.
 */
public final class UploadService {
    private static final Map<String, Call> uploads = new ConcurrentHashMap<>();
    private static final List<RequestObserverDelegate> observers = new CopyOnWriteArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UploadService() {
    }

    public static void stopUpload(String uploadId) {
        Call call = uploadId != null ? uploads.get(uploadId) : null;
        if (call != null) {
            call.cancel();
        }
    }

    /** Used by GlobalRequestObserver. */
    public static void observe(RequestObserverDelegate delegate) {
        observers.add(delegate);
    }

    /** Used by the upload requests: sends the request and reports on it. */
    public static void start(Context context, String uploadId, Request request, UploadNotificationConfig config) {
        UploadInfo info = new UploadInfo(uploadId);
        Call call = UploadServiceConfig.httpStack.client.newCall(request);
        uploads.put(uploadId, call);
        notify(context, uploadId, config, config.progress, 0);
        // A failed call is not retried here, unlike the library, which retries under its retry
        // policy.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                end(context, info, config, call.isCanceled() ? config.cancelled : config.error, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response answer = response) {
                    ServerResponse serverResponse = new ServerResponse(answer.code(), answer.body().string());
                    if (answer.isSuccessful()) {
                        end(context, info, config, config.success, serverResponse, null);
                    } else {
                        end(context, info, config, config.error, serverResponse,
                                new IOException("Server answered " + answer.code() + ": " + serverResponse.getBodyString()));
                    }
                }
            }
        });
    }

    /** Used by the upload requests as the body goes out; percent is -1 when the size is unknown. */
    public static void progress(Context context, String uploadId, UploadNotificationConfig config, int percent) {
        notify(context, uploadId, config, config.progress, percent);
        UploadInfo info = new UploadInfo(uploadId);
        mainHandler.post(() -> {
            for (RequestObserverDelegate observer : observers) {
                observer.onProgress(context, info);
            }
        });
    }

    private static void end(Context context, UploadInfo info, UploadNotificationConfig config,
            UploadNotificationStatusConfig status, ServerResponse response, Throwable error) {
        uploads.remove(info.getUploadId());
        notify(context, info.getUploadId(), config, status, null);
        mainHandler.post(() -> {
            for (RequestObserverDelegate observer : observers) {
                if (error == null) {
                    observer.onSuccess(context, info, response);
                } else {
                    observer.onError(context, info, error);
                }
                observer.onCompleted(context, info);
            }
        });
    }

    /** A null percent shows a final state, which stays unless the state clears itself. */
    @SuppressLint("MissingPermission")
    private static void notify(Context context, String uploadId, UploadNotificationConfig config,
            UploadNotificationStatusConfig status, Integer percent) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        int id = uploadId.hashCode();
        if (percent == null && status.autoClear) {
            manager.cancel(id);
            return;
        }
        String channel = config.notificationChannelId != null ? config.notificationChannelId
                : UploadServiceConfig.defaultNotificationChannel;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setContentTitle(status.title)
                .setContentText(status.message)
                .setSmallIcon(status.iconResourceID)
                .setColor(status.iconColorInt)
                .setLargeIcon(status.largeIcon)
                .setContentIntent(status.clickIntent)
                .setAutoCancel(status.clearOnAction)
                .setOngoing(percent != null)
                .setOnlyAlertOnce(true)
                .setSilent(percent != null || !config.isRingToneEnabled);
        for (UploadNotificationAction action : status.actions) {
            builder.addAction(action.icon, action.title, action.intent);
        }
        if (percent != null) {
            builder.setProgress(100, Math.max(percent, 0), percent < 0);
        }
        manager.notify(id, builder.build());
    }
}
