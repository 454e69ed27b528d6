package com.ralvanor.ralvanor.plugins;

import com.getcapacitor.annotation.CapacitorPlugin;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginMethod;

import java.io.File;

/**
 * Clears and reports on the WebView cache and the app cache directory.
 */
@CapacitorPlugin(name = "WebViewCacheManager")
public class WebViewCacheManagerPlugin extends Plugin {

    @PluginMethod
    public void cleanWebViewCache(com.getcapacitor.PluginCall call) {
        // Clear the WebView's own cache on the UI thread, because WebView is a UI component
        getActivity().runOnUiThread(() -> {
            android.webkit.WebView webView = getBridge().getWebView();
            if (webView != null) {
                webView.clearCache(true);
            }
        });

        // Then delete the app's cache directory
        File cacheDir = getContext().getCacheDir();
        // Removes the cache directory itself as well. The result is ignored and success is always
        // reported.
        deleteDir(cacheDir);

        com.getcapacitor.JSObject ret = new com.getcapacitor.JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void getWebViewCacheInfo(com.getcapacitor.PluginCall call) {
        android.content.Context context = getContext();
        org.json.JSONArray records = new com.getcapacitor.JSArray();
        boolean hasCache = false;

        // Check if cache directory exists and has content
        if (directoryHasFiles(context.getCacheDir())) {
            hasCache = true;
        } else {
            // Check if the webview internal directory has content
            File webviewDir = context.getDir("webview", Context.MODE_PRIVATE);
            if (directoryHasFiles(webviewDir)) {
                hasCache = true;
            }
        }

        if (hasCache) {
            com.getcapacitor.JSObject record = new com.getcapacitor.JSObject();
            record.put("displayName", "WebView Cache");

            // Create the dataTypes array
            org.json.JSONArray dataTypes = new com.getcapacitor.JSArray();
            dataTypes.put("DiskCache");
            dataTypes.put("Cookies");
            dataTypes.put("LocalStorage");

            record.put("dataTypes", dataTypes);
            records.put(record);
        }

        com.getcapacitor.JSObject ret = new com.getcapacitor.JSObject();
        ret.put("hasCache", hasCache);
        ret.put("records", records);

        call.resolve(ret);
    }

    private boolean directoryHasFiles(File dir) {
        if (dir == null || !dir.exists())
            return false;
        File[] files = dir.listFiles();
        return files != null && files.length > 0;
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            // list() gives null when the folder cannot be read; its delete below then fails.
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    deleteDir(new File(dir, child));
                }
            }
        }
        return dir != null && dir.delete();
    }
}
