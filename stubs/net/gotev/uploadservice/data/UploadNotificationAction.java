// Replacement for the upload library (net.gotev:uploadservice 4.x, which no registry here serves):
// a button of an upload notification.
package net.gotev.uploadservice.data;

import android.app.PendingIntent;

public class UploadNotificationAction {
    public final int icon;
    public final CharSequence title;
    public final PendingIntent intent;

    public UploadNotificationAction(int icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }
}
