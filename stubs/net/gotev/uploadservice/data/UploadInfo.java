// Replacement for the upload library (net.gotev:uploadservice 4.x, which no registry here serves).
package net.gotev.uploadservice.data;

/**
 * Only the id here; the library's also carries progress.
 */
public class UploadInfo {
    private final String uploadId;

    public UploadInfo(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }
}
