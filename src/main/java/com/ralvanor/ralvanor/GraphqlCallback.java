package com.ralvanor.ralvanor;

import android.util.Log;

import g5.C_2;
import g5.D_2;
import g5.e_2;
import g5.f_2;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

// Logs the outcome of the token registration request.
class GraphqlCallback implements f_2 {
    /**
     * The activity is not kept; this callback only logs.
     */
    GraphqlCallback(MainActivity activity) {
    }

    @Override
    public void a(e_2 call, IOException exception) {
        // Indexes follow the order of getExceptionTypes(): 0 DNS, 1 timeout, 2 TLS. A result of -1
        // or -2 falls through to the generic log.
        int match = ExceptionMatcher.indexOfMatch(exception, 0, RetryableExceptions.getExceptionTypes());
        switch (match) {
            case 0:
                UnknownHostException unknownHostException = (UnknownHostException) exception;
                Log.e("PushNotification", "DNS resolution failed - hostname: https://api.marketplace.example/graphql", exception);
                break;
            case 1:
                SocketTimeoutException socketTimeoutException = (SocketTimeoutException) exception;
                Log.e("PushNotification", "Connection timed out after 10s connect / 15s read", exception);
                break;
            case 2:
                SSLException sslException = (SSLException) exception;
                Log.e("PushNotification", "SSL/TLS handshake failed", exception);
                break;
            default:
                Log.e("PushNotification", "Network I/O error", exception);
        }
    }

    @Override
    public void b(e_2 call, C_2 response) {
        try  {
            int code = response.q();
            Log.d("PushNotification", "Response code: " + code);
            if (code >= 400) {
                D_2 body = response.a();
                if (body != null) {
                    try  {
                        Log.e("PushNotification", "Error response: " + body.r());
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
