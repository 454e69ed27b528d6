package com.ralvanor.ralvanor.helpers;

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

/**
 * Writes JPEG images under cacheDir/images and exposes them through the packageName +
 * ".fileprovider" authority. setContext must be called before any other method.
 */
public class CacheHelper {

    public static final String TAG = "RalvanorTag";
    private static final String TEMP_FILE_NAME = "img";
    private static final String CHILD_DIR = "images";
    private static final String FILE_EXTENSION = ".jpeg";
    private static final int COMPRESS_QUALITY = 90;
    private static final int MAX_WIDTH = 1600;
    private static final int MAX_HEIGHT = 1080;
    private Context context = null;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the images folder, not the file. An empty name falls back to "img", so unnamed saves
     * overwrite each other. When the file cannot be opened or written, null is returned.
     */
    public File saveImgToCache(Bitmap bitmap, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            fileName = TEMP_FILE_NAME;
        }
        File cacheFolder = null;
        FileOutputStream cacheImagePath = null;
        try {
            cacheFolder = new File(context.getCacheDir(), CHILD_DIR);
            cacheFolder.mkdirs();
            cacheImagePath = new FileOutputStream(cacheFolder + "/" + fileName + FILE_EXTENSION);
            // The image is downscaled before compressing, so the cached JPEG never exceeds 1600 px
            // wide for landscape or 1080 px high for portrait.
            bitmap = getResizedBitmap(bitmap, MAX_WIDTH, MAX_HEIGHT);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, cacheImagePath)) {
                throw new IOException("JPEG not written");
            }
        } catch (IOException e) {
            Log.e(TAG, "saveImgToCache error: " + bitmap, e);
            cacheFolder = null;
        } finally {
            // Closed on every path, also when resizing or compressing throws.
            if (cacheImagePath != null) try { cacheImagePath.close(); } catch (IOException ignored) { }
        }
        return cacheFolder;
    }

    public Uri saveToCacheAndGetUri(Bitmap bitmap) {
        return saveToCacheAndGetUri(bitmap, null);
    }

    public Uri saveToCacheAndGetUri(Bitmap bitmap, String fileName) {
        // Both this method and saveImgToCache map a null name to "img", so the Uri points at the
        // file that was just written. An image that was not written gets no Uri.
        File cacheFolder = saveImgToCache(bitmap, fileName);
        return cacheFolder != null ? getImageUri(cacheFolder, fileName) : null;
    }

    public Uri getUriByFileName(String fileName) {
        Context applicationContext = this.context;
        if (!TextUtils.isEmpty(fileName)) {
            File path = new File(applicationContext.getCacheDir(), CHILD_DIR);
            File imageFile = new File(path, fileName + FILE_EXTENSION);
            return FileProvider.getUriForFile(
                    applicationContext,
                    applicationContext.getPackageName() + ".fileprovider",
                    imageFile
            );
        }
        return null;
    }

    private Uri getImageUri(File cachePath, String fileName) {
        Context applicationContext = this.context;
        String imageFileName = TextUtils.isEmpty(fileName) ? TEMP_FILE_NAME : fileName;
        File imageFile = new File(cachePath, imageFileName + FILE_EXTENSION);
        return FileProvider.getUriForFile(
                applicationContext,
                applicationContext.getPackageName() + ".fileprovider",
                imageFile
        );
    }

    public String getContentType(Uri uri) {
        return context.getContentResolver().getType(uri);
    }

    /**
     * Scales the longer side down to its limit and keeps the aspect ratio. For example, 3200x1800
     * uses a scale of 0.5 and becomes 1600x900. Squares take the height branch, so 2000x2000
     * becomes 1080x1080. The same instance is returned when no scaling is needed.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxWidth, int maxHeight) {
        int width = image.getWidth();
        int height = image.getHeight();

        Matrix resizeMatrix = null;
        if (width > height) {
            if (width > maxWidth) {
                float scale = ((float) maxWidth / width);
                resizeMatrix = new Matrix();
                resizeMatrix.postScale(scale, scale);
            }
        } else {
            if (height > maxHeight) {
                float scale = ((float) maxHeight / height);
                resizeMatrix = new Matrix();
                resizeMatrix.postScale(scale, scale);
            }
        }
        return resizeMatrix != null
                ? Bitmap.createBitmap(image, 0, 0, width, height, resizeMatrix, false)
                : image;
    }

    public void deleteCacheDir() {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(context.getPackageName(), 0);
            File cacheDirectory = context.getCacheDir();
            if (cacheDirectory.exists()) {
                // Deletes only the direct entries. A non-empty subdirectory such as images stays,
                // because File.delete fails on non-empty directories.
                for (File file : cacheDirectory.listFiles())
                    file.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Empties only cacheDir/images.
     */
    public void deleteImageCacheDir() {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(context.getPackageName(), 0);
            File cacheDirectory = new File(context.getCacheDir().getPath()+"/"+CHILD_DIR);
            if (cacheDirectory.exists()) {
                for (File file : cacheDirectory.listFiles())
                    file.delete();
            }
        } catch (Exception e) {
        }
    }
}
