// Replacement for the upload library (net.gotev:uploadservice 4.x, which no registry here serves):
// how the notification looks in one state of an upload (in progress, success, error, cancelled).
package net.gotev.uploadservice.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class UploadNotificationStatusConfig {
    public final String title;
    public final String message;
    public final int iconResourceID;
    public final int iconColorInt;
    public final Bitmap largeIcon;
    public final PendingIntent clickIntent;
    public final ArrayList<UploadNotificationAction> actions;
    /** The notification goes away when it is tapped. */
    public final boolean clearOnAction;
    /** The notification goes away as soon as the upload ends in this state. */
    public final boolean autoClear;

    public UploadNotificationStatusConfig(String title, String message, int iconResourceID, int iconColorInt,
            Bitmap largeIcon, PendingIntent clickIntent, ArrayList<UploadNotificationAction> actions,
            boolean clearOnAction, boolean autoClear) {
        this.title = title;
        this.message = message;
        this.iconResourceID = iconResourceID;
        this.iconColorInt = iconColorInt;
        this.largeIcon = largeIcon;
        this.clickIntent = clickIntent;
        this.actions = actions;
        this.clearOnAction = clearOnAction;
        this.autoClear = autoClear;
    }

    public UploadNotificationStatusConfig(String title, String message, int iconResourceID, int iconColorInt,
            Bitmap largeIcon, PendingIntent clickIntent, ArrayList<UploadNotificationAction> actions,
            boolean clearOnAction) {
        this(title, message, iconResourceID, iconColorInt, largeIcon, clickIntent, actions, clearOnAction, false);
    }
}
