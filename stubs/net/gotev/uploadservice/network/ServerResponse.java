// Replacement for the upload library (net.gotev:uploadservice 4.x, which no registry here serves):
// the server's answer to an upload.
package net.gotev.uploadservice.network;

/**
 * No headers are kept here; the library's answer also carries them.
 */
public class ServerResponse {
    private final int code;
    private final String bodyString;

    public ServerResponse(int code, String bodyString) {
        this.code = code;
        this.bodyString = bodyString;
    }

    public int getCode() {
        return code;
    }

    public String getBodyString() {
        return bodyString;
    }
}
