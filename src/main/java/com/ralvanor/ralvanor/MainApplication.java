package com.ralvanor.ralvanor;

import android.app.Application;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.okhttp.OkHttpStack;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The channel id must equal the one MainActivity creates on API 26 and up. Failures
            // are only printed, so the app still starts.
            UploadServiceConfig.initialize(
                this,
                "com.ralvanor.backgroundfileupload.channel",
                false
            );

            UploadServiceConfig.setHttpStack(new OkHttpStack());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
