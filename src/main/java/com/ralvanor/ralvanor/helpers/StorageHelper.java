package com.ralvanor.ralvanor.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class StorageHelper {

    /**
     * Values are stored in the preferences file named CapacitorStorage and share that store with
     * anything else that reads it.
     */
    private static final String PREFS_NAME = "CapacitorStorage";
    private SharedPreferences preferences;
    private final Context context;

    public StorageHelper(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.context = context;
    }

    public void setLocalStorage(String key, String value) {
        // commit() writes synchronously, so the value is on disk before this returns.
        preferences.edit().putString(key, value).commit();
    }

    /**
     * Creates a Uri for a temporary file in the cache directory that can be shared with other apps.
     * @param prefix The file prefix.
     * @param suffix The file suffix.
     * @return Uri to temporary file.
     */
    public Uri createTempFileUri(String prefix, String suffix) {
        // The timestamp keeps names distinct only between calls at least one millisecond apart.
        // Only the Uri is built here, and the file itself is not created.
        File file = new File(context.getCacheDir(), prefix + System.currentTimeMillis() + suffix);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public void removeLocalStorage(String key) {
        preferences.edit().remove(key).commit();
    }
}
