/*
 * Lets the web layer pick images or videos from the document picker or the camera, turns the
 * result into a multipart upload request, runs it in the background upload service, and reports
 * the outcome back to JavaScript. The calls must come in order: pickFiles stores its options in
 * fields, saves its call and launches an activity. handleOnActivityResult then reads that saved
 * call, builds multipartUploadRequest and resolves with an upload id. startUpload saves a new call
 * and starts the request, and the shared observer delegate settles that call on success or error.
 * Only one call is pending at a time, because each saveCall replaces the previous one.
 */
package com.ralvanor.ralvanor.plugins;

import com.getcapacitor.annotation.CapacitorPlugin;

import com.ralvanor.ralvanor.helpers.CacheHelper;
import com.ralvanor.ralvanor.helpers.StorageHelper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.ralvanor.ralvanor.DrawableIds;
import com.ralvanor.ralvanor.MainActivity;
import com.ralvanor.ralvanor.StringIds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

@CapacitorPlugin(name = "BackgroundUpload", requestCodes = { BackgroundUploadPlugin.REQUEST_FILE })
public class BackgroundUploadPlugin extends Plugin {
    // Listed in the annotation's requestCodes and passed to startActivityForResult for both the
    // camera and the picker launches.
    static final int REQUEST_FILE = 55555;

    // Reset on every pickFiles call, to null when the option is absent. handleOnActivityResult
    // refuses an OK result while this is null or empty, and otherwise uses it as the full upload
    // URL.
    private String serverHost = null;
    // Never appended to serverHost here. It is only compared with its default value to choose
    // between re-encoding an image as a bitmap and copying its bytes as they are.
    private String uploadPath = "upload/announcement-media-multiple";
    // The image and video multipart field names fall back to these defaults on each pickFiles call
    // when the option is missing.
    private String imageField = "images[]";
    private String videoField = "videos[]";
    private StorageHelper storageHelper;
    private CacheHelper cacheHelper;
    // Rebuilt on each pickFiles call. With no headers option it becomes an empty map, so no
    // headers are added.
    private HashMap<String, String> requestHeaders = null;
    // Makes sure the global observer is registered only once for this plugin instance, however
    // many times pickFiles runs.
    private boolean observerInit = false;

    private String TAG = "BackgroundUpload";

    @PluginMethod
    public void echo(PluginCall call) {
        // Returns the given value unchanged under the same key, or null when the caller omits it.
        String value = call.getString("value");
        Log.d(TAG, "echo: " + value);
        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    @Override
    public void load() {
        // load runs before any plugin method, so both helpers already have a context when
        // pickFiles and the result handler use them.
        cacheHelper = new CacheHelper();
        cacheHelper.setContext(getContext());
        storageHelper = new StorageHelper(getContext());
    }

    // Helper to convert JSObject (Capacitor) to Java Map (MultipartUploadRequest)
    private HashMap<String, String> jsObjectToStringHashMap(JSObject jsObject) {
        // A null object gives an empty map rather than null. For example, no headers option yields
        // {} and the header loop later adds nothing.
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keysItr = jsObject != null ? jsObject.keys() : null;
        if (keysItr != null) {
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                map.put(key, jsObject.getString(key));
            }
        }
        return map;
    }

    @PluginMethod
    public void pickFiles(PluginCall call) {
        // The observer is registered lazily, on the first pick, so it exists before startUpload
        // starts any request whose callbacks settle the saved call.
        if (!observerInit) {
            new net.gotev.uploadservice.observer.request.GlobalRequestObserver(
                    getActivity().getApplication(), broadcastReceiver);
            observerInit = true;
        }

        // Saved before any intent is launched so handleOnActivityResult can find it. If the plugin
        // state is lost in between, the result handler logs and stops.
        saveCall(call);

        try {
            // Without types the picker offers both images and videos.
            JSArray types = call.getArray("types", new JSArray(java.util.Arrays.asList("image", "video")));
            String source = call.getString("source", "device");

            // External configuration
            serverHost = call.getString("serverHost", null);
            uploadPath = call.getString("uploadPath", "upload/announcement-media-multiple");
            // headers: expects JSObject with string values
            JSObject headersJSObject = call.getObject("headers", null);
            requestHeaders = jsObjectToStringHashMap(headersJSObject);
            // configuration
            imageField = call.getString("imageField", "images[]");
            videoField = call.getString("videoField", "videos[]");
            // This controls whether the result arrives as a single getData Uri or as ClipData
            // items; both shapes are handled in the result handler.
            boolean multiple = call.getBoolean("multiple", false);

            // In camera mode image wins when both types are present. For example, types
            // ["image","video"] launches photo capture only.
            if ("camera".equalsIgnoreCase(source)) {
                Intent intent;

                if (types.toList().contains("image")) {
                    intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    // Stored in tempCameraUri because the result handler reads the captured file
                    // from this Uri and prefers it over the returned intent's data.
                    android.net.Uri fileUri = storageHelper.createTempFileUri("photo_", ".jpg");
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileUri);
                    tempCameraUri = fileUri;

                } else if (types.toList().contains("video")) {
                    intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
                    android.net.Uri fileUri = storageHelper.createTempFileUri("video_", ".mp4");
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileUri);
                    tempCameraUri = fileUri;
                } else {
                    call.reject("Camera source requires type 'image' or 'video'");
                    return;
                }

                // The return keeps the camera path from also launching the document picker below.
                startActivityForResult(call, intent, REQUEST_FILE);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            if (types.toList().contains("image")) {
                intent.setType("image/*");
            } else if (types.toList().contains("video")) {
                intent.setType("video/*");
            }

            if (types.toList().contains("image") && types.toList().contains("video")) {
                String[] mimeTypes = { "image/*", "video/*" };
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }

            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);

            startActivityForResult(call, intent, REQUEST_FILE);
        } catch (Exception ex) {
            // Any failure while reading options or launching the activity rejects with the
            // exception's message.
            call.reject(ex.getMessage());
        }
    }

    // All callbacks go through getSavedCall(), which by then is normally the call saved by
    // startUpload rather than the pick call.
    private RequestObserverDelegate broadcastReceiver = new RequestObserverDelegate() {
        @Override
        public void onProgress(android.content.Context context,
                net.gotev.uploadservice.data.UploadInfo uploadInfo) {
        }

        @Override
        public void onSuccess(android.content.Context context,
                net.gotev.uploadservice.data.UploadInfo uploadInfo,
                net.gotev.uploadservice.network.ServerResponse serverResponse) {
            // On success the cache is cleared, the call resolves with the id, body and HTTP code,
            // and the response body plus a millisecond timestamp are also persisted under
            // UploadedFiles and UploadedFilesTime.
            cacheHelper.deleteImageCacheDir();
            JSObject uploadInfoObject = new JSObject();
            uploadInfoObject.put("status", "success");
            uploadInfoObject.put("id", uploadInfo.getUploadId());
            uploadInfoObject.put("state", "UPLOADED");
            uploadInfoObject.put("serverResponse", serverResponse.getBodyString());
            uploadInfoObject.put("statusCode", serverResponse.getCode());
            storageHelper.setLocalStorage("UploadedFiles", serverResponse.getBodyString());
            storageHelper.setLocalStorage("UploadedFilesTime", String.valueOf(System.currentTimeMillis()));
            getSavedCall().resolve(uploadInfoObject);
        }

        @Override
        public void onError(android.content.Context context,
                net.gotev.uploadservice.data.UploadInfo uploadInfo, Throwable exception) {
            // Log.e throws on a null message, which many network exceptions have.
            String message = exception != null ? String.valueOf(exception.getMessage()) : "";
            Log.e(TAG, message);

            // The exception is rethrown only so the catch can print its stack trace. If it is
            // null, throw null raises a NullPointerException, which the same catch handles, so the
            // call is always rejected with "Upload error".
            try {
                cacheHelper.deleteImageCacheDir();
                throw exception;
            } catch (Throwable th) {
                th.printStackTrace();
                getSavedCall().reject("Upload error");
            }
        }

        @Override
        public void onCompleted(android.content.Context context,
                net.gotev.uploadservice.data.UploadInfo uploadInfo) {
            // Only clears the image cache; the saved call is settled by onSuccess or onError, not
            // here.
            cacheHelper.deleteImageCacheDir();
        }

        @Override
        public void onCompletedWhileNotObserving() {
            // Rejects with the callback's own name as the message, so JavaScript can tell this
            // case apart from "Upload error".
            cacheHelper.deleteImageCacheDir();
            getSavedCall().reject("onCompletedWhileNotObserving");
        }
    };

    // Built for one upload id. Every state shares a click intent that reopens MainActivity with
    // the uploadNotificationClick extra, which handleOnNewIntent then reads. Only the in-progress
    // state carries a cancel button; the other states get the empty actions list.
    public net.gotev.uploadservice.data.UploadNotificationConfig getNotificationConfig(String uploadId) {
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent that has the same request
        // code.
        android.app.PendingIntent clickIntent = android.app.PendingIntent.getActivity(
                getContext(),
                MainActivity.UPLOAD_REQUEST_CODE,
                new Intent(getContext(), MainActivity.class).putExtra("uploadNotificationClick", true),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);

        java.util.ArrayList<net.gotev.uploadservice.data.UploadNotificationAction> actions = new java.util.ArrayList<>(
                1);

        // The cancel intent is bound to this uploadId, so tapping it stops only this upload.
        net.gotev.uploadservice.data.UploadNotificationAction cancelAction = new net.gotev.uploadservice.data.UploadNotificationAction(
                DrawableIds.cancelIcon,
                getActivity().getString(StringIds.cancelActionLabel),
                net.gotev.uploadservice.extensions.ContextExtensionsKt.getCancelUploadIntent(getContext(),
                        uploadId));

        java.util.ArrayList<net.gotev.uploadservice.data.UploadNotificationAction> cancelActions = new java.util.ArrayList<>(
                1);
        cancelActions.add(cancelAction);

        net.gotev.uploadservice.data.UploadNotificationStatusConfig inProgressConfig = new net.gotev.uploadservice.data.UploadNotificationStatusConfig(
                getActivity().getString(StringIds.notificationTitle),
                getActivity().getString(StringIds.progressMessage),

                android.R.drawable.stat_sys_upload,
                0xFF0000FF,

                null,
                clickIntent,
                cancelActions, // Cancel Button

                true,
                false
        );

        net.gotev.uploadservice.data.UploadNotificationStatusConfig completedConfig = new net.gotev.uploadservice.data.UploadNotificationStatusConfig(
                getActivity().getString(StringIds.notificationTitle),
                getActivity().getString(StringIds.successMessage),

                android.R.drawable.ic_menu_upload,
                0xFF00FF00,

                null,
                clickIntent,
                actions,

                true,
                false);

        net.gotev.uploadservice.data.UploadNotificationStatusConfig errorConfig = new net.gotev.uploadservice.data.UploadNotificationStatusConfig(
                getActivity().getString(StringIds.notificationTitle), // Title
                getActivity().getString(StringIds.errorMessage), // Failed
                android.R.drawable.ic_menu_upload,
                0xFFFF0000,
                null,
                clickIntent,
                actions,
                true,
                false);

        net.gotev.uploadservice.data.UploadNotificationStatusConfig cancelledConfig = new net.gotev.uploadservice.data.UploadNotificationStatusConfig(
                getActivity().getString(StringIds.notificationTitle), // Title
                getActivity().getString(StringIds.cancelledMessage), // Cancelled
                android.R.drawable.ic_menu_upload,

                0xFFFFFF00,

                null,
                clickIntent,
                actions,

                true);

        // All uploads post to this single notification channel id, with the four status configs
        // built above.
        return new net.gotev.uploadservice.data.UploadNotificationConfig(
                "com.ralvanor.backgroundfileupload.channel",
                true,
                inProgressConfig,
                completedConfig,
                errorConfig,
                cancelledConfig);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        android.os.Bundle extras = intent.getExtras();
        if (extras != null) {
            // getBoolean returns false when the extra is absent, so other intents that reach the
            // activity are ignored here.
            boolean uploadNotificationClick = extras.getBoolean("uploadNotificationClick");

            if (uploadNotificationClick) {
                String productionUrl = getBridge().getConfig().getString("extra.url");
                // The URL from the bridge config extra.url is used when it is set; otherwise a
                // fixed default base applies.
                if (productionUrl == null || productionUrl.isEmpty()) {
                    productionUrl = "https://www.marketplace.example";
                }
                // For example, a base of X gives X/my/u/announcements/new?steps=upload. It is sent
                // to listeners and also stored under NotificationTargetUrl.
                String targetUrl = productionUrl
                        + "/my/u/announcements/new?steps=upload";

                JSObject data = new JSObject();
                data.put("url", targetUrl);
                notifyListeners("uploadNotificationClick", data);
                // save url
                storageHelper.setLocalStorage("NotificationTargetUrl", targetUrl);
            }
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);

        // Even if resultCode == OK, without a saved call the upload context was lost.
        if (getSavedCall() == null) {
            Log.e(TAG, "No saved call found. The app may have been killed in background.");
            return;
        }

        // Only RESULT_OK continues. Cancel and any other code resolve with no data and clear the
        // request, so a later startUpload rejects with "No file selected".
        switch (resultCode) {
            case Activity.RESULT_OK:
                // If serverHost is null, the plugin configuration was lost.
                // We cannot proceed because we don't know where to upload the file.
                if (serverHost == null || serverHost.isEmpty() || cacheHelper == null) {
                    tempCameraUri = null;
                    getSavedCall().reject("Plugin state lost (serverHost/cacheHelper is null)");
                    return;
                }
                break;

            case Activity.RESULT_CANCELED:
                Log.e(TAG, "[handleOnActivityResult] : ERROR_PICK_FILE_CANCELED");
                tempCameraUri = null;
                multipartUploadRequest = null;
                getSavedCall().resolve();
                return;

            default:
                Log.e(TAG, "[handleOnActivityResult] : Default");
                tempCameraUri = null;
                multipartUploadRequest = null;
                getSavedCall().resolve();
                return;
        }

        try {
            // Each OK result builds a new request, replacing any previous one, and serverHost is
            // used as the full target URL.
            multipartUploadRequest = new MultipartUploadRequest(getContext(), serverHost);

            // Add headers
            if (requestHeaders != null) {
                for (java.util.Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    multipartUploadRequest.addHeader(entry.getKey(), entry.getValue());
                }
            }

            boolean hasContent = false;
            // Determine Source: Camera or Picker
            android.net.Uri sourceUri = tempCameraUri;
            if (sourceUri == null && data != null) {
                sourceUri = data.getData(); // Only used for single file picks
            }

            if (sourceUri != null) {
                // Standard File Logic (Copy -> Add)
                String mimeType = getContext().getContentResolver().getType(sourceUri);
                if (mimeType != null && mimeType.startsWith("video")) {
                    // Videos are added by their content Uri directly, without copying into the
                    // cache.
                    multipartUploadRequest.addFileToUpload(sourceUri.toString(), videoField);
                } else {
                    // With the default uploadPath, the image is decoded into a Bitmap and re-saved
                    // through cacheHelper under the name "tmp". With any other path its bytes are
                    // copied unchanged into a timestamped cache file.
                    if ("upload/announcement-media-multiple".equals(uploadPath)) {
                        android.graphics.Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(
                                getContext().getContentResolver(), sourceUri);
                        android.net.Uri singleCacheFileUri = cacheHelper.saveToCacheAndGetUri(bitmap, "tmp");
                        multipartUploadRequest.addFileToUpload(singleCacheFileUri.toString(), imageField);
                    } else {
                        java.io.File tempFile = new java.io.File(getContext().getCacheDir(),
                                "tmp" + System.currentTimeMillis() + ".jpg");

                        try (java.io.InputStream is = getContext().getContentResolver().openInputStream(sourceUri);
                                java.io.OutputStream os = new java.io.FileOutputStream(tempFile)) {
                            // The copy reads up to 8192 bytes at a time until read returns -1;
                            // try-with-resources closes both streams even when a read fails.
                            byte[] buffer = new byte[8192];
                            int length;
                            while ((length = is.read(buffer)) != -1) {
                                os.write(buffer, 0, length);
                            }
                        }

                        // The authority is the package name plus ".fileprovider", and it must
                        // match a FileProvider declared in the manifest or getUriForFile throws.
                        // That throw is caught below and rejects the call.
                        android.net.Uri safeUri = androidx.core.content.FileProvider.getUriForFile(
                                getContext(),
                                getContext().getPackageName() + ".fileprovider",
                                tempFile);

                        multipartUploadRequest.addFileToUpload(safeUri.toString(), imageField);
                    }
                }

                hasContent = true;

            } else if (data != null && data.getClipData() != null) {
                // Multiple Picked Files
                int count = data.getClipData().getItemCount();
                for (int i = 0; i < count; i++) {
                    sourceUri = data.getClipData().getItemAt(i).getUri();

                    String mimeType = getContext().getContentResolver().getType(sourceUri);
                    if (mimeType != null && mimeType.startsWith("video")) {
                        multipartUploadRequest.addFileToUpload(sourceUri.toString(), videoField);
                    } else {
                        android.net.Uri cacheFileUri;
                        if ("upload/announcement-media-multiple".equals(uploadPath)) {
                            android.graphics.Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(
                                    getContext().getContentResolver(), sourceUri);
                            // The index keeps the names of bitmaps from the same pick distinct
                            // from each other.
                            String newName = "tmp" + i;
                            cacheFileUri = cacheHelper.saveToCacheAndGetUri(bitmap, newName);
                        } else {
                            java.io.File tempFile = new java.io.File(getContext().getCacheDir(),
                                    "tmp" + i + System.currentTimeMillis() + ".jpg");

                            try (java.io.InputStream is = getContext().getContentResolver().openInputStream(sourceUri);
                                    java.io.OutputStream os = new java.io.FileOutputStream(tempFile)) {
                                byte[] buffer = new byte[8192];
                                int length;
                                while ((length = is.read(buffer)) != -1) {
                                    os.write(buffer, 0, length);
                                }
                            }
                            cacheFileUri = androidx.core.content.FileProvider.getUriForFile(
                                    getContext(),
                                    getContext().getPackageName() + ".fileprovider",
                                    tempFile);
                        }

                        multipartUploadRequest.addFileToUpload(cacheFileUri.toString(), imageField);
                    }
                    // An empty ClipData leaves hasContent false, which leads to the "No file
                    // picked" rejection.
                    hasContent = true;
                }
            }

            // Cleared whatever the outcome so the next gallery pick does not reuse an old camera
            // Uri.
            tempCameraUri = null;

            if (hasContent) {
                // The random id is returned to JavaScript for use with stopUpload. The
                // notification config is built lazily from the id the service passes in.
                String uploadId = UUID.randomUUID().toString();
                multipartUploadRequest.setUploadID(uploadId);
                multipartUploadRequest.setNotificationConfig((context, id) -> getNotificationConfig(id));

                JSObject result = new JSObject();
                result.put("success", true);
                result.put("uploadId", uploadId);
                // This resolves the pick call only. Nothing is uploaded until startUpload runs.
                getSavedCall().resolve(result);

            } else {
                getSavedCall().reject("No file picked");
            }

        } catch (Exception e) {
            // Any failure, such as a bitmap decode or copy error, clears both the camera Uri and
            // the request so neither leaks into the next pick.
            tempCameraUri = null;
            multipartUploadRequest = null;
            Log.e(TAG, "Error processing result", e);
            getSavedCall().reject("Error processing file: " + e.getMessage());
        }
    }

    // Written by the result handler and read by startUpload; it stays null until a pick succeeds
    // and is reset by cancel or error.
    MultipartUploadRequest multipartUploadRequest = null;

    // Store the temporary Uri for the camera
    private android.net.Uri tempCameraUri = null;

    @PluginMethod
    public void startUpload(PluginCall call) throws ClassNotFoundException {
        // startUpload requires a prior successful pick; otherwise it rejects at once without
        // saving the call.
        if (multipartUploadRequest == null) {
            call.reject("No file selected");
            return;
        }
        // This replaces the pick call, so the observer's success or error callback resolves or
        // rejects this call later. It stays pending until then.
        saveCall(call);
        multipartUploadRequest.startUpload();
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Always resolves with no data; it reports no upload state.
        call.resolve();
    }

    /**
     * Cancel an ongoing upload by ID
     */
    @PluginMethod
    public void stopUpload(PluginCall call) {
        // Without an uploadId nothing is stopped. The call resolves either way, whether or not the
        // id matched a running upload.
        String uploadId = call.getString("uploadId", null);
        if (uploadId != null) {
            UploadService.stopUpload(uploadId);
        }
        call.resolve();
    }

}
