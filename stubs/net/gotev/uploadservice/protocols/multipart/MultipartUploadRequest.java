// Replacement for the upload library (net.gotev:uploadservice 4.x, which no registry here serves):
// a multipart/form-data POST of files, each read through the ContentResolver (content:// and
// file:// URIs) or from its path, which UploadService sends.
package net.gotev.uploadservice.protocols.multipart;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.data.UploadNotificationConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Source;

public class MultipartUploadRequest {
    private final Context context;
    private final String serverUrl;
    private final Headers.Builder headers = new Headers.Builder();
    private final List<String[]> files = new ArrayList<>();
    private String uploadId = UUID.randomUUID().toString();
    private BiFunction<Context, String, UploadNotificationConfig> notificationConfig;

    public MultipartUploadRequest(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.add(name, value);
        return this;
    }

    /**
     * The file name and content type come from the URI here; the library's overloads also let the
     * caller set them.
     */
    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName) {
        files.add(new String[] { filePath, parameterName });
        return this;
    }

    public MultipartUploadRequest setUploadID(String uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(
            BiFunction<Context, String, UploadNotificationConfig> notificationConfig) {
        this.notificationConfig = notificationConfig;
        return this;
    }

    /**
     * setNotificationConfig must be called before this, as no default config is supplied here,
     * unlike the library.
     */
    public String startUpload() {
        UploadNotificationConfig config = notificationConfig.apply(context, uploadId);
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] file : files) {
            Uri uri = Uri.parse(file[0]);
            body.addFormDataPart(file[1], fileName(uri), new FileBody(uri));
        }
        Request request = new Request.Builder()
                .url(serverUrl)
                .headers(headers.build())
                .post(new ProgressBody(body.build(), config))
                .build();
        UploadService.start(context, uploadId, request, config);
        return uploadId;
    }

    private boolean isResolverUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    /** The display name, or size, that the ContentResolver gives a content URI; null when it gives none. */
    private String queryColumn(Uri uri, String column) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        }
    }

    private String fileName(Uri uri) {
        String name = queryColumn(uri, OpenableColumns.DISPLAY_NAME);
        return name != null ? name : new File(uri.getPath()).getName();
    }

    private class FileBody extends RequestBody {
        private final Uri uri;

        FileBody(Uri uri) {
            this.uri = uri;
        }

        @Override
        public MediaType contentType() {
            String type = isResolverUri(uri) ? context.getContentResolver().getType(uri) : null;
            return MediaType.parse(type != null ? type : "application/octet-stream");
        }

        @Override
        public long contentLength() {
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                return new File(uri.getPath()).length();
            }
            String size = queryColumn(uri, OpenableColumns.SIZE);
            return size != null ? Long.parseLong(size) : -1;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            InputStream in = isResolverUri(uri) ? context.getContentResolver().openInputStream(uri)
                    : new FileInputStream(uri.getPath());
            try (Source source = Okio.source(in)) {
                sink.writeAll(source);
            }
        }
    }

    /** Counts the bytes that go out and reports each new whole percent. */
    private class ProgressBody extends RequestBody {
        private final RequestBody body;
        private final UploadNotificationConfig config;

        ProgressBody(RequestBody body, UploadNotificationConfig config) {
            this.body = body;
            this.config = config;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long sent;
                private int percent = -2;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    sent += byteCount;
                    int now = total > 0 ? (int) (100 * sent / total) : -1;
                    if (now != percent) {
                        percent = now;
                        UploadService.progress(context, uploadId, config, now);
                    }
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }
}
