// Replacement for the upload library (net.gotev:uploadservice 4.x, which no registry here serves):
// the HTTP stack, an OkHttp client that sends the uploads.
package net.gotev.uploadservice.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpStack {
    public final OkHttpClient client;

    public OkHttpStack() {
        this.client = new OkHttpClient();
    }
}
