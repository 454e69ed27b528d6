package com.ralvanor.ralvanor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Passes the notification URL to MainActivity through Config.override_url and then closes itself.
 */
public class NotificationActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {


            Bundle extras = getIntent().getExtras();
            // Without extras this throws before finish, and the activity stays open with no
            // content.
            String url = extras.getString("url");

            setContentView(R.layout.activity_notification);
            Intent intent = new Intent(this, MainActivity.class);
            Config.override_url = url;
            startActivity(intent);
            finish();


        } catch (Exception e) {
        }

    }

}
