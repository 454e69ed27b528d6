/*
 * Writes bitmaps as downscaled JPEG files into an images folder under the app cache, hands them
 * out as FileProvider content URIs and deletes them again. saveToCacheAndGetUri resizes and writes
 * through saveImgToCache, then builds the URI for the same name, with the same img default
 * applied. URIs use the package name plus .fileprovider as authority, which the app's manifest
 * must declare for FileProvider. setContext must be called before any other method, since each of
 * them reads the context.
 */
package com.ralvanor.ralvanor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheHelper {

    public static final String TAG = "RalvanorTag";

    private static final String CHILD_DIR = "images";
    private static final String FILE_EXTENSION = ".jpeg";
    /**
     * Limits for the longer side: 1600 for landscape images, 1080 for portrait or square ones; see
     * getResizedBitmap.
     */
    private static final int MAX_WIDTH = 1600;
    private static final int MAX_HEIGHT = 1080;
    private static final String TEMP_FILE_NAME = "img";
    /**
     * JPEG quality on the 0 to 100 scale.
     */
    private static final int COMPRESS_QUALITY = 90;

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the images directory, not the file. Callers rebuild the path from the same name. An
     * empty or null name becomes "img". When the file cannot be opened or written it logs and
     * returns null.
     */
    public File saveImgToCache(Bitmap bitmap, String fileName) {
        FileOutputStream out = null;
        File outputDir = null;
        String filePath;
        if (TextUtils.isEmpty(fileName)) {
            fileName = TEMP_FILE_NAME;
        }
        try {
            outputDir = new File(context.getCacheDir(), CHILD_DIR);
            outputDir.mkdirs(); // make it, if it doesn't exist
            filePath = outputDir + "/" + fileName + FILE_EXTENSION;
            out = new FileOutputStream(filePath);
            //resize before saving to max = 1600*1080
            bitmap = getResizedBitmap(bitmap, MAX_WIDTH, MAX_HEIGHT);
            // compress returns false instead of throwing when it cannot write. Raising an
            // IOException sends that case down the same path as other failures, so the method
            // returns null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out)) {
                throw new IOException("JPEG not written");
            }

        } catch (IOException e) {
            Log.e(TAG, "saveImgToCache error: " + bitmap, e);
            outputDir = null;
        } finally {
            // Closed on every path, also when resizing or compressing throws.
            if (out != null) try { out.close(); } catch (IOException ignored) { }
        }
        return outputDir;
    }

    public Uri saveToCacheAndGetUri(Bitmap newBitmap) {
        return this.saveToCacheAndGetUri(newBitmap, null);
    }

    public Uri saveToCacheAndGetUri(Bitmap newBitmap, String fileName) {
        File outputDir = this.saveImgToCache(newBitmap, fileName);
        // No URI for an image that was not written.
        if (outputDir == null) return null;
        return getImageUri(outputDir, fileName);
    }

    /**
     * Rebuilds the URI of a file written earlier under that name. Unlike getImageUri, an empty
     * name gives null instead of falling back to img.
     */
    public Uri getUriByFileName(String fileName) {
        Uri outputUri = null;
        if (!TextUtils.isEmpty(fileName)) {
            File outputDir = new File(context.getCacheDir(), CHILD_DIR);
            File file = new File(outputDir, fileName + FILE_EXTENSION);
            outputUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return outputUri;
    }

    private Uri getImageUri(File outputDir, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            fileName = TEMP_FILE_NAME;
        }
        File file = new File(outputDir, fileName + FILE_EXTENSION);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public String getContentType(Uri contentUri) {
        return context.getContentResolver().getType(contentUri);
    }

    /**
     * Scales by a single ratio so the aspect is kept, bounding only the longer side. For example,
     * 3200x1800 gets ratio 0.5 and becomes 1600x900, 1080x2160 becomes 540x1080, and 2000x1900
     * becomes 1600x1520. An image already within its limit is returned as the same object.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxWidth, int maxHeight) {
        int width = image.getWidth();
        int height = image.getHeight();

        Matrix matrix = null;
        if (width > height) {
            // landscape
            if (width <= maxWidth) {
                return image;
            }
            float ratio = (float) maxWidth / width;
            matrix = new Matrix();
            matrix.postScale(ratio, ratio);
        } else {
            // portrait or square
            if (height <= maxHeight) {
                return image;
            }
            float ratio = (float) maxHeight / height;
            matrix = new Matrix();
            matrix.postScale(ratio, ratio);
        }

        if (matrix != null) {
            image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);
        }


        return image;
    }

    /**
     * Deletes the files directly in the cache folder. File.delete removes only empty folders, so
     * the images folder stays while it still holds files.
     */
    public void deleteCacheDir() {
        PackageManager pm = context.getPackageManager();
        try {
            // Throws when the package is not installed; the catch below swallows that along with
            // any other failure.
            pm.getApplicationInfo(context.getPackageName(), 0);
            File cache = context.getCacheDir();
            if (cache.exists()) {
                File[] files = cache.listFiles();
                for (File aFile : files) aFile.delete();
            }

        } catch (Exception e) {
            // package not found, unlikely
        }
    }

    /**
     * Empties the images folder that saveImgToCache writes to; the upload plugin calls this when
     * an upload ends.
     */
    public void deleteImageCacheDir() {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(context.getPackageName(), 0);
            File cache = new File(context.getCacheDir().getPath() + "/"+ CHILD_DIR);
            if (cache.exists()) {
                File[] files = cache.listFiles();
                for (File aFile : files) aFile.delete();
            }

        } catch (Exception e) {
            // package not found, unlikely
        }
    }
}
