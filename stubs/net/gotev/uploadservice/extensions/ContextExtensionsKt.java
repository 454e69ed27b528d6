// Replacement for the upload library (net.gotev:uploadservice 4.x, which no registry here serves):
// the intent behind a notification's cancel action; the receiver that UploadServiceConfig.initialize
// registers stops that upload.
package net.gotev.uploadservice.extensions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class ContextExtensionsKt {
    public static final String ACTION_CANCEL_UPLOAD = "net.gotev.uploadservice.action.CANCEL_UPLOAD";
    public static final String EXTRA_UPLOAD_ID = "uploadId";

    private ContextExtensionsKt() {
    }

    public static PendingIntent getCancelUploadIntent(Context context, String uploadId) {
        Intent intent = new Intent(ACTION_CANCEL_UPLOAD)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_UPLOAD_ID, uploadId);
        return PendingIntent.getBroadcast(context, uploadId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
