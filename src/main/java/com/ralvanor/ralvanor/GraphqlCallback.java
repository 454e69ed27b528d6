package com.ralvanor.ralvanor;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

// Logs the outcome of the token registration request.
class GraphqlCallback implements Callback {
    /**
     * The activity is not kept; this callback only logs.
     */
    GraphqlCallback(MainActivity activity) {
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        // Indexes follow the order of getExceptionTypes(): 0 DNS, 1 timeout, 2 TLS. A result of -1
        // or -2 falls through to the generic log.
        int match = ExceptionMatcher.indexOfMatch(exception, 0, RetryableExceptions.getExceptionTypes());
        switch (match) {
            case 0:
                Log.e("PushNotification", "DNS resolution failed - hostname: https://api.marketplace.example/graphql", exception);
                break;
            case 1:
                Log.e("PushNotification", "Connection timed out after 10s connect / 15s read", exception);
                break;
            case 2:
                Log.e("PushNotification", "SSL/TLS handshake failed", exception);
                break;
            default:
                Log.e("PushNotification", "Network I/O error", exception);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        try  {
            int code = response.code();
            Log.d("PushNotification", "Response code: " + code);
            if (code >= 400) {
                ResponseBody body = response.body();
                if (body != null) {
                    try  {
                        Log.e("PushNotification", "Error response: " + body.string());
                    } finally {
                        body.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("PushNotification", "Unexpected error in response handling", e);
        } finally {
            response.close();
        }
    }
}
