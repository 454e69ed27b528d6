/*
 * Handles a notification tap by copying the url extra into Config.override_url, starting
 * MainActivity, and then finishing itself. Any exception along the way is caught and ignored.
 */
package com.ralvanor.ralvanor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {


            Bundle extras = getIntent().getExtras();
            // Without extras there is no URL, and MainActivity is still opened.
            String url = extras != null ? extras.getString("url") : null;

            setContentView(R.layout.activity_notification);
            Intent intent = new Intent(this, MainActivity.class);
            // The url is stored before startActivity so it is already in place when MainActivity
            // starts. It is null when the intent had no extras.
            Config.override_url = url;
            startActivity(intent);
            finish();


        } catch (Exception e) {
        }

    }

}
