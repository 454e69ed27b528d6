/*
 * Lets the web layer pick images or videos and upload them in the background as one multipart
 * request. pickFiles saves the call, stores the server host and headers and opens the system
 * picker. handleOnActivityResult then builds the request from the picked items and resolves that
 * call with a new upload id, without sending anything yet. startUpload saves a second call and
 * starts the stored request, and the shared observer resolves or rejects that call when the upload
 * ends. The request, host, headers and saved call all live in fields, so pickFiles must run before
 * startUpload, and each new pick replaces the pending request.
 */
package com.ralvanor.ralvanor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.extensions.ContextExtensionsKt;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.GlobalRequestObserver;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

@NativePlugin(
        requestCodes = {BackgroundUploadNativePlugin.REQUEST_FILE}
)
public class BackgroundUploadNativePlugin extends Plugin {
    // Request code the picker activity is started with; listing it in the class annotation lets
    // Capacitor route the picker result back to handleOnActivityResult.
    static final int REQUEST_FILE = 55555;
    private CacheHelper cacheHelper;
    private StorageHelper storageHelper;
    private String serverHost = null;
    private HashMap<String, String> requestHeaders = null;
    // Makes sure the global observer in pickFiles is registered only on the first pick for this
    // plugin instance.
    private boolean observerInit = false;
    private String LOG_CLASS = "BackgroundUploadNativePlugin";
    // Assigned by handleOnActivityResult after a pick and read by startUpload; nothing in this
    // class clears it.
    MultipartUploadRequest multipartUploadRequest = null;

    // Capacitor calls this when the plugin is created; both helpers need the context, so it must
    // run before any plugin method.
    @Override
    public void load() {
        cacheHelper = new CacheHelper();
        cacheHelper.setContext(this.getContext());
        storageHelper = new StorageHelper(this.getContext());
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.success();
    }

    @PluginMethod
    public void pickFiles(PluginCall call) {
        // The global observer delivers upload events for the whole application to
        // broadcastReceiver below.
        if (!observerInit) {
            new GlobalRequestObserver(getActivity().getApplication(), broadcastReceiver);
            observerInit = true;
        }
        // Saved before the picker opens, because the result arrives later in
        // handleOnActivityResult, which settles this call through getSavedCall.
        saveCall(call);
        try {
            JSArray types = call.getArray("types", null);
            serverHost = call.getString("serverHost", null);
            // The headers are copied into a plain map here and applied only when the request is
            // built after the pick.
            requestHeaders = this.jsObjectToStringHashMap(call.getObject("headers", null));
            boolean multiple = call.getBoolean("multiple", false);
            // Below API 19 the older content picker is used and both types are joined into one
            // type string. From 19 on, the document picker takes a single type, plus
            // EXTRA_MIME_TYPES when both kinds are wanted.
            if (Build.VERSION.SDK_INT < 19) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
                if (types.toList().contains("image") && types.toList().contains("video")) {
                    intent.setType("image/* video/*");
                } else if (types.toList().contains("image")) {
                    intent.setType("image/*");
                } else if (types.toList().contains("video")) {
                    intent.setType("video/*");
                }
                startActivityForResult(call, intent, REQUEST_FILE);
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (types.toList().contains("image")) {
                    intent.setType("image/*");
                } else if (types.toList().contains("video")) {
                    intent.setType("video/*");
                }
                if (types.toList().contains("image") && types.toList().contains("video")) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                }
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
                startActivityForResult(call, intent, REQUEST_FILE);
            }
        } catch (Exception ex) {
            // A failure here rejects the call that was just saved.
            call.reject(ex.getMessage());
        }
    }

    @PluginMethod
    public void startUpload(PluginCall call) {
        // Only a request built by a pick can be started. The call is saved so the observer
        // callbacks can resolve or reject it when the upload finishes.
        if (this.multipartUploadRequest != null) {
            saveCall(call);
            multipartUploadRequest.startUpload();
        } else {
            call.reject("No file selected");
        }
    }

    @PluginMethod
    public void stopUpload(PluginCall call) {
        String uploadId = call.getString("uploadId", null);
        // The call resolves whether or not an id was given.
        if(uploadId != null) {
            UploadService.stopUpload(uploadId);
        }
        call.resolve();
    }

    @Override
    protected void handleOnNewIntent(Intent intent){
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            // The extra is set by the click intent built in getNotificationConfig.
            boolean hasNotificationContent = bundle.getBoolean("uploadNotificationClick");
            if(hasNotificationContent) {
                notifyListeners("uploadNotificationClick", null);
                String targetUrl = "https://marketplace.example/";
                // Stores the page to open under NotificationTargetUrl, in the same preferences
                // file that StorageHelper writes.
                storageHelper.setLocalStorage("NotificationTargetUrl", targetUrl + "my/u/announcements/new?steps=upload");
            }
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not requestCode, so any result delivered to this plugin
        // is handled as a pick.
        switch (resultCode) {
            case AppCompatActivity.RESULT_OK:
                JSObject res = new JSObject();
                if (data != null) {
                    // Each pick builds a new request, replacing any earlier one that was not
                    // started.
                    multipartUploadRequest = new MultipartUploadRequest(getContext(), serverHost);
                    if (requestHeaders != null) {
                        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                            multipartUploadRequest.addHeader(header.getKey(), header.getValue());
                        }
                    }
                    boolean atLeastOneFileSelected = false;
                    // Clip data holds the items of a multiple selection; a single pick arrives
                    // through getData instead.
                    if(data.getClipData() != null) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            Uri uri = data.getClipData().getItemAt(i).getUri();
                            try {
                                String mimeType = getContext().getContentResolver().getType(uri);
                                // Videos are uploaded from their own URI under videos[]. Anything
                                // else is decoded as an image, downscaled, rewritten as JPEG in
                                // the cache, and that copy goes under images[]. A missing MIME
                                // type, an undecodable image or a failed cache write throws here
                                // and drops only this item.
                                if (mimeType.startsWith("video")) {
                                    multipartUploadRequest.addFileToUpload(uri.toString(), "videos[]");
                                } else {
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                                    // The names tmp0, tmp1 and so on keep the images of one
                                    // selection from overwriting each other in the cache folder.
                                    Uri newUri = cacheHelper.saveToCacheAndGetUri(bitmap, "tmp"+i);
                                    multipartUploadRequest.addFileToUpload(newUri.toString(), "images[]");
                                }
                                atLeastOneFileSelected = true;
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        Uri uri = data.getData();
                        try {
                            String mimeType = getContext().getContentResolver().getType(uri);
                            if (mimeType.startsWith("video")) {
                                multipartUploadRequest.addFileToUpload(uri.toString(), "videos[]");
                            } else {
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                                Uri newUri = cacheHelper.saveToCacheAndGetUri(bitmap, "tmp");
                                multipartUploadRequest.addFileToUpload(newUri.toString(), "images[]");
                            }
                            atLeastOneFileSelected = true;
                        }catch(Exception e){
                            Log.e(LOG_CLASS, e.toString());
                        }
                    }
                    // The id is generated before any sending and returned to the web layer, which
                    // can later pass it to stopUpload.
                    if(atLeastOneFileSelected) {
                        String uploadId = UUID.randomUUID().toString();
                        multipartUploadRequest.setUploadID(uploadId);
                        // The library builds the notification config through this callback,
                        // passing the upload id it uses.
                        multipartUploadRequest.setNotificationConfig((context, uploadID) -> {
                            return getNotificationConfig(uploadID);
                        });
                        res.put("success", true);
                        res.put("uploadId", uploadId);
                        getSavedCall().resolve(res);
                    } else {
                        // Reached when no picked item could be added to the request.
                        getSavedCall().reject("No file picked");
                    }
                }
                break;
            case AppCompatActivity.RESULT_CANCELED:
                getSavedCall().reject("[handleOnActivityResult] : ERROR_PICK_FILE_CANCELED");
                break;
            default:
                getSavedCall().reject("[handleOnActivityResult] : Default");
                break;
        }
    }

    // Copies each key of the object with its value read as a string. The object must not be null;
    // pickFiles passes the call's headers here, so a missing headers object throws into its catch
    // and rejects the call.
    private HashMap<String, String> jsObjectToStringHashMap(JSObject jsObject) {
        HashMap<String, String> hashMap = new HashMap<>();
        Iterator<String> iterator = jsObject.keys();
        if (iterator != null) {
            while (iterator.hasNext()) {
                String key = iterator.next();
                hashMap.put(key, jsObject.getString(key));
            }
        }
        return hashMap;
    }

    // Receives events for every upload from the global observer. Each callback settles whichever
    // call was saved last, which after startUpload is that call.
    private RequestObserverDelegate broadcastReceiver = new RequestObserverDelegate() {
        @Override
        public void onProgress(Context context, UploadInfo uploadInfo) {
        }

        @Override
        public void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            // The cached JPEG copies are no longer needed once the server has them.
            cacheHelper.deleteImageCacheDir();
            JSObject res = new JSObject();
            res.put("status", "success");
            res.put("id", uploadInfo.getUploadId());
            res.put("state", "UPLOADED");
            res.put("serverResponse", serverResponse.getBodyString());
            res.put("statusCode", serverResponse.getCode());
            //Save the server response and upload time to local storage
            storageHelper.setLocalStorage("UploadedFiles", serverResponse.getBodyString());
            storageHelper.setLocalStorage("UploadedFilesTime", String.valueOf(System.currentTimeMillis()));

            // Resolves the saved call with the server's body and status code.
            getSavedCall().resolve(res);
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, Throwable exception) {
            // Log.e throws on a null message, which many network exceptions have.
            String errMsg = exception != null ? String.valueOf(exception.getMessage()) : "";
            Log.e(LOG_CLASS, errMsg);
            try {
                cacheHelper.deleteImageCacheDir();
                // Rethrowing inside the try lets the catch print the stack trace; the saved call
                // is then rejected with a fixed message.
                throw exception;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                getSavedCall().reject("Upload error");
            }
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo) {
            // Clears the cached copies again; an already empty folder is left as it is.
            cacheHelper.deleteImageCacheDir();
        }

        @Override
        public void onCompletedWhileNotObserving() {
            cacheHelper.deleteImageCacheDir();
            // The upload ended while no observer was listening, so its outcome is unknown here and
            // the saved call is rejected.
            getSavedCall().reject("onCompletedWhileNotObserving");

        }
    };

    // Builds the four notification states the library shows for one upload, in this order: in
    // progress, success, error and cancelled. Each state opens MainActivity with the
    // uploadNotificationClick extra that handleOnNewIntent reads. Only the progress state carries
    // a cancel button, and that button is bound to this upload id.
    public UploadNotificationConfig getNotificationConfig(String uploadID) {

        // FLAG_UPDATE_CURRENT reuses the pending intent for this request code and updates its
        // extras; FLAG_IMMUTABLE keeps others from changing it.
        PendingIntent clickIntent = PendingIntent.getActivity(getContext(), MainActivity.UPLOAD_REQUEST_CODE,
                new Intent(getContext(), MainActivity.class).putExtra("uploadNotificationClick", true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // Shared by the three finished states, which show no buttons.
        ArrayList<UploadNotificationAction> emptyActions = new ArrayList<>(1);
        UploadNotificationAction cancelUploadAction = new UploadNotificationAction(R.drawable.ic_close,
                getActivity().getString(R.string.upload_cancel),
                ContextExtensionsKt.getCancelUploadIntent(getContext(), uploadID));

        ArrayList<UploadNotificationAction> actions = new ArrayList<>(1);
        actions.add(cancelUploadAction);

        return new UploadNotificationConfig(
                "com.ralvanor.backgroundfileupload.channel",
                true,
                new UploadNotificationStatusConfig(
                        getActivity().getString(R.string.upload_title),
                        getActivity().getString(R.string.uploading),
                        android.R.drawable.stat_sys_upload,
                        Color.BLUE,
                        null,
                        clickIntent,
                        actions,
                        true,
                        false
                ),
                new UploadNotificationStatusConfig(
                        getActivity().getString(R.string.upload_title),
                        getActivity().getString(R.string.upload_success),
                        android.R.drawable.ic_menu_upload,
                        Color.GREEN,
                        null,
                        clickIntent,
                        emptyActions,
                        true,
                        false
                ),
                new UploadNotificationStatusConfig(
                        getActivity().getString(R.string.upload_title),
                        getActivity().getString(R.string.upload_error),
                        android.R.drawable.ic_menu_upload,
                        Color.RED,
                        null,
                        clickIntent,
                        emptyActions,
                        true,
                        false
                ),
                new UploadNotificationStatusConfig(
                        getActivity().getString(R.string.upload_title),
                        getActivity().getString(R.string.upload_cancelled),
                        android.R.drawable.ic_menu_upload,
                        Color.YELLOW,
                        null,
                        clickIntent,
                        emptyActions,
                        true
                )
        );
    }
}
