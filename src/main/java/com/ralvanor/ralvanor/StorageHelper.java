/*
 * Writes and removes string values in the CapacitorStorage preferences, the same file
 * FirebaseMessageReceiver stores its token in; commit finishes the write before returning.
 */
package com.ralvanor.ralvanor;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageHelper {
    private static final String PREFS_NAME = "CapacitorStorage";
    private SharedPreferences preferences;
    public StorageHelper(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    public void setLocalStorage(String key, String value) {
        this.preferences.edit().putString(key, value).commit();
    }

    public void removeLocalStorage(String key) {
        this.preferences.edit().remove(key).commit();
    }
}
