/*
 * Drives the BackgroundUpload plugin end to end as the page would. pickFiles starts a document
 * picker or camera intent, the test answers it with FileProvider content URIs, and startUpload
 * posts the picked files as multipart form data to a local mock server. A pick must come before
 * startUpload, because the plugin keeps what was picked for the next upload; with nothing picked,
 * startUpload answers "No file selected". Each upload shows its progress and outcome in a
 * notification whose id is the upload id's hashCode. stopUpload and the notification's cancel
 * action both end a running upload.
 */
package com.ralvanor.ralvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ralvanor.ralvanor.helpers.CacheHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class UploadPluginTest {
    /**
     * A fresh mock server per test, started before launch so its URL can be passed as serverHost.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server.start();
        activity = AppHost.launch();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Encodes a solid-colour bitmap of the given size as a JPEG at quality 80, giving a small
     * image that decodes again.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** A file shared as the device's picker shares one: a content URI of this app's FileProvider. */
    private Uri shared(String name, byte[] content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content);
        // The authority must match the FileProvider that AppHost.launch created from the manifest,
        // or no URI is produced.
        return FileProvider.getUriForFile(activity, "com.ralvanor.ralvanor.fileprovider", file);
    }

    private String pickOptions(String more) {
        // more is spliced in after serverHost, inside the braces, so it must begin with a comma.
        return "{\"serverHost\":\"" + server.url("/upload") + "\"" + more + "}";
    }

    /** Calls pickFiles and gives back the picker or camera intent that it started. */
    private IntentForResult pick(String options, String[] callbackId) throws Exception {
        // The callback id is passed out through the one-element array, because the method already
        // returns the started intent.
        callbackId[0] = AppHost.send(activity, "BackgroundUpload", "pickFiles", options);
        // pickFiles starts its intent asynchronously, so the test runs the looper until the intent
        // appears.
        AppHost.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private JSONObject answerPick(IntentForResult started, String callbackId, int result, Intent data) throws Exception {
        // Delivers the result as the system would for that intent, then waits for the pickFiles
        // answer.
        shadowOf(activity).receiveResult(started.intent, result, data);
        return AppHost.answer(activity, callbackId);
    }

    private List<String[]> parts(RecordedRequest request) throws Exception {
        List<String[]> parts = new ArrayList<>();
        String type = request.getHeader("Content-Type");
        // The boundary is whatever follows "boundary=" in the Content-Type header; 9 is the length
        // of that prefix.
        try (MultipartReader reader = new MultipartReader(request.getBody(), type.substring(type.indexOf("boundary=") + 9))) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                byte[] bytes = part.body().readByteArray();
                // Each part is recorded as its Content-Disposition, its byte count, and whether
                // the bytes decode as a bitmap.
                parts.add(new String[] { part.headers().get("Content-Disposition"), String.valueOf(bytes.length),
                        String.valueOf(BitmapFactory.decodeByteArray(bytes, 0, bytes.length) != null) });
            }
        }
        return parts;
    }

    private Notification notification(String uploadId) {
        // The notification id is the upload id's hashCode, so each upload has its own
        // notification, which is updated in place.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(uploadId.hashCode());
    }

    @Test
    public void pickedImageIsResizedAndUploadedWithHeadersThenSaved() throws Exception {
        String[] id = new String[1];
        IntentForResult picker = pick(pickOptions(",\"types\":[\"image\"],\"headers\":{\"X-Auth\":\"t1\"},\"imageField\":\"photos[]\""), id);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertFalse(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // The pick answer carries the upload id that startUpload later reports back.
        JSONObject picked = answerPick(picker, id[0], Activity.RESULT_OK, new Intent().setData(shared("photo.jpg", jpeg(64, 36))));
        String uploadId = picked.getJSONObject("data").getString("uploadId");
        assertTrue(picked.getJSONObject("data").getBoolean("success"));

        // The server's body is returned as serverResponse and is also stored in prefs as
        // UploadedFiles, together with a time.
        server.enqueue(new MockResponse().setBody("{\"files\":[\"a.jpg\"]}"));
        JSONObject uploaded = AppHost.call(activity, "BackgroundUpload", "startUpload", "{}").getJSONObject("data");
        assertEquals("success", uploaded.getString("status"));
        assertEquals(uploadId, uploaded.getString("id"));
        assertEquals("UPLOADED", uploaded.getString("state"));
        assertEquals(200, uploaded.getInt("statusCode"));
        assertEquals("{\"files\":[\"a.jpg\"]}", uploaded.getString("serverResponse"));

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("t1", request.getHeader("X-Auth"));
        String[] part = parts(request).get(0);
        // A single picked image is re-encoded as tmp.jpeg and still decodes. The images cache
        // folder is empty afterwards, so the temporary copy is gone once the upload is done.
        assertEquals("form-data; name=\"photos[]\"; filename=\"tmp.jpeg\"", part[0]);
        assertEquals("true", part[2]);
        assertEquals("{\"files\":[\"a.jpg\"]}", activity.prefs.getString("UploadedFiles", null));
        assertNotNull(activity.prefs.getString("UploadedFilesTime", null));
        assertEquals(0, new File(activity.getCacheDir(), "images").list().length);
        assertEquals(activity.getString(R.string.upload_success),
                notification(uploadId).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void imagesAndVideosPickedTogetherAreCopiedOnAnotherPathAndVideosSentAsTheyAre() throws Exception {
        String[] id = new String[1];
        // With two types, the picker lists both MIME types and allows several files.
        IntentForResult picker = pick(pickOptions(",\"types\":[\"image\",\"video\"],\"multiple\":true,\"uploadPath\":\"upload/avatar\""), id);
        assertEquals(2, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        byte[] photo = jpeg(64, 36);
        ClipData clip = ClipData.newRawUri("media", shared("a.jpg", photo));
        clip.addItem(new ClipData.Item(shared("clip.mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' })));
        Intent data = new Intent();
        data.setClipData(clip);
        assertTrue(answerPick(picker, id[0], Activity.RESULT_OK, data).getJSONObject("data").getBoolean("success"));

        server.enqueue(new MockResponse());
        AppHost.call(activity, "BackgroundUpload", "startUpload", "{}");
        List<String[]> parts = parts(server.takeRequest(5, TimeUnit.SECONDS));
        // In this mixed pick the image is sent byte for byte, named tmp0 followed by digits with
        // .jpg, in field images[]. The video keeps its name and its 8 bytes in field videos[].
        assertTrue(parts.get(0)[0].matches("form-data; name=\"images\\[]\"; filename=\"tmp0\\d+\\.jpg\""));
        assertEquals(String.valueOf(photo.length), parts.get(0)[1]);
        assertEquals("form-data; name=\"videos[]\"; filename=\"clip.mp4\"", parts.get(1)[0]);
        assertEquals("8", parts.get(1)[1]);
    }

    @Test
    public void cameraTakesAPhotoOrAVideoAndNothingElse() throws Exception {
        String[] id = new String[1];
        IntentForResult camera = pick(pickOptions(",\"source\":\"camera\",\"types\":[\"image\",\"video\"]"), id);
        // With image and video both allowed, the camera takes a photo. The test writes a JPEG to
        // the EXTRA_OUTPUT URI, as a camera app would, and the plugin saves it as images/tmp.jpeg.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(36, 64));
        }
        assertTrue(answerPick(camera, id[0], Activity.RESULT_OK, null).getJSONObject("data").getBoolean("success"));
        assertNotNull(BitmapFactory.decodeFile(new File(activity.getCacheDir(), "images/tmp.jpeg").getPath()));

        // Video alone gives a video capture intent, and answering it with no data still succeeds.
        camera = pick(pickOptions(",\"source\":\"camera\",\"types\":[\"video\"]"), id);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        assertTrue(answerPick(camera, id[0], Activity.RESULT_OK, null).getJSONObject("data").getBoolean("success"));

        // Audio cannot come from the camera, so pickFiles is rejected with this message.
        JSONObject refused = AppHost.call(activity, "BackgroundUpload", "pickFiles", pickOptions(",\"source\":\"camera\",\"types\":[\"audio\"]"));
        assertEquals("Camera source requires type 'image' or 'video'", refused.getJSONObject("error").getString("message"));
    }

    @Test
    public void nothingPickedLeavesNothingToUpload() throws Exception {
        // Both before any pick and after a cancelled one, startUpload finds nothing to send.
        assertEquals("No file selected", AppHost.call(activity, "BackgroundUpload", "startUpload", "{}")
                .getJSONObject("error").getString("message"));
        String[] id = new String[1];
        IntentForResult picker = pick(pickOptions(",\"types\":[\"video\"]"), id);
        assertEquals("video/*", picker.intent.getType());
        JSONObject cancelled = answerPick(picker, id[0], Activity.RESULT_CANCELED, null);
        // A cancelled pick still resolves successfully, but carries no data.
        assertTrue(cancelled.getBoolean("success"));
        assertFalse(cancelled.has("data"));
        assertEquals("No file selected", AppHost.call(activity, "BackgroundUpload", "startUpload", "{}")
                .getJSONObject("error").getString("message"));
    }

    /**
     * Picks one 40x30 photo and returns its upload id.
     */
    private String pickOnePhoto() throws Exception {
        String[] id = new String[1];
        return answerPick(pick(pickOptions(",\"types\":[\"image\"]"), id), id[0], Activity.RESULT_OK,
                new Intent().setData(shared("p.jpg", jpeg(40, 30)))).getJSONObject("data").getString("uploadId");
    }

    @Test
    public void serverErrorRejectsTheUpload() throws Exception {
        String uploadId = pickOnePhoto();
        // A 500 reply rejects the call with "Upload error", and the notification shows the
        // upload_error text.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("Upload error", AppHost.call(activity, "BackgroundUpload", "startUpload", "{}")
                .getJSONObject("error").getString("message"));
        assertEquals(activity.getString(R.string.upload_error), notification(uploadId).extras.getString(Notification.EXTRA_TEXT));
    }

    /** Starts an upload that the server takes and never answers; gives its upload and callback ids. */
    private String[] startHangingUpload() throws Exception {
        String uploadId = pickOnePhoto();
        // With NO_RESPONSE the server reads the request and never replies, so the upload stays
        // running. takeRequest makes sure the request has reached the server before the test
        // cancels it.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        String upload = AppHost.send(activity, "BackgroundUpload", "startUpload", "{}");
        server.takeRequest(5, TimeUnit.SECONDS);
        return new String[] { uploadId, upload };
    }

    private void assertCancelled(String[] upload) throws Exception {
        // A cancelled upload rejects its startUpload call with the same "Upload error" as a
        // failure; only the notification text, upload_cancelled, tells the two apart.
        assertEquals("Upload error", AppHost.answer(activity, upload[1]).getJSONObject("error").getString("message"));
        assertEquals(activity.getString(R.string.upload_cancelled), notification(upload[0]).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void stopUploadStopsARunningUpload() throws Exception {
        String[] upload = startHangingUpload();
        assertTrue(AppHost.call(activity, "BackgroundUpload", "stopUpload", "{\"uploadId\":\"" + upload[0] + "\"}").getBoolean("success"));
        assertCancelled(upload);
    }

    @Test
    public void cancelActionOfTheProgressNotificationStopsThatUpload() throws Exception {
        String[] upload = startHangingUpload();
        Notification progress = notification(upload[0]);
        // The progress notification's first action is the cancel action, and sending its
        // PendingIntent stops the upload just as stopUpload does.
        assertEquals(activity.getString(R.string.upload_cancel), progress.actions[0].title.toString());
        progress.actions[0].actionIntent.send();
        assertCancelled(upload);
    }

    @Test
    public void tapOnAnUploadNotificationTellsThePageAndStoresTheTarget() throws Exception {
        String uploadId = pickOnePhoto();
        server.enqueue(new MockResponse());
        AppHost.call(activity, "BackgroundUpload", "startUpload", "{}");
        String listener = AppHost.send(activity, "BackgroundUpload", "addListener", "{\"eventName\":\"uploadNotificationClick\"}");
        // The test waits until the bridge has saved the listener call, since a tap before that has
        // no listener to reach.
        AppHost.until(() -> activity.getBridge().getSavedCall(listener) != null);
        // Tapping the finished upload's notification both fires uploadNotificationClick with the
        // new-announcement URL and stores that URL as the target.
        AppHost.controller.newIntent(shadowOf(notification(uploadId).contentIntent).getSavedIntent());
        String target = "https://www.marketplace.example/my/u/announcements/new?steps=upload";
        assertEquals(target, AppHost.answer(activity, listener).getJSONObject("data").getString("url"));
        assertEquals(target, activity.prefs.getString("NotificationTargetUrl", null));
    }

    @Test
    public void echoAndStatusAnswer() throws Exception {
        assertEquals("hi", AppHost.call(activity, "BackgroundUpload", "echo", "{\"value\":\"hi\"}").getJSONObject("data").getString("value"));
        assertTrue(AppHost.call(activity, "BackgroundUpload", "status", "{}").getBoolean("success"));
    }

    @Test
    public void resizeCapsTheLongerSideAndKeepsSmallImages() {
        // Landscape images are capped at the first limit and portrait or square ones at the
        // second, keeping the aspect ratio. 3200x1800 becomes 1600x900, 1080x2160 becomes 540
        // wide, and 2000x2000 becomes 1080 wide. A 1600x1000 image already fits, so the same
        // object comes back.
        CacheHelper cache = new CacheHelper();
        Bitmap landscape = cache.getResizedBitmap(Bitmap.createBitmap(3200, 1800, Bitmap.Config.ARGB_8888), 1600, 1080);
        assertEquals(1600, landscape.getWidth());
        assertEquals(900, landscape.getHeight());
        assertEquals(540, cache.getResizedBitmap(Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888), 1600, 1080).getWidth());
        assertEquals(1080, cache.getResizedBitmap(Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888), 1600, 1080).getWidth());
        Bitmap small = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888);
        assertSame(small, cache.getResizedBitmap(small, 1600, 1080));
    }
}
