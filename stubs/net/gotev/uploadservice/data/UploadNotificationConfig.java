// Replacement for the upload library (net.gotev:uploadservice 4.x, which no registry here serves):
// an upload's notifications, on their channel.
package net.gotev.uploadservice.data;

public class UploadNotificationConfig {
    public final String notificationChannelId;
    public final boolean isRingToneEnabled;
    public final UploadNotificationStatusConfig progress;
    public final UploadNotificationStatusConfig success;
    public final UploadNotificationStatusConfig error;
    public final UploadNotificationStatusConfig cancelled;

    public UploadNotificationConfig(String notificationChannelId, boolean isRingToneEnabled,
            UploadNotificationStatusConfig progress, UploadNotificationStatusConfig success,
            UploadNotificationStatusConfig error, UploadNotificationStatusConfig cancelled) {
        this.notificationChannelId = notificationChannelId;
        this.isRingToneEnabled = isRingToneEnabled;
        this.progress = progress;
        this.success = success;
        this.error = error;
        this.cancelled = cancelled;
    }
}
