/*
 * Holds static state shared across the app's activities and services, and decides whether the
 * network can be used. isNetworkAvailable first checks the active connection. With a nonzero
 * timeout it also confirms the connection by running a DNSResolver lookup on a worker thread. A
 * successful lookup clears check_dns_required, so later calls skip the lookup. Every failure path
 * sets the flag again.
 */
package com.ralvanor.ralvanor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Config {
    public final static String application_version = "6";
    /**
     * NotificationActivity sets this to the url extra of a tapped notification before it starts
     * MainActivity, and the value can be null.
     */
    public static String override_url = "";
    /**
     * True means the next call with a nonzero timeout must do the lookup. Only a lookup that
     * returns a non-null result sets it to false.
     */
    public static Boolean check_dns_required = true;
    public static String coockies_string = "";
    public static String session_id = "";
    public static boolean history = true;
    public static Boolean isNetworkAvailable(Context context, int timeout_ms)
    {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                // A timeout of 0 trusts the connection state alone, with no lookup, and leaves
                // check_dns_required unchanged.
                if (timeout_ms == 0)
                {
                    return true;
                }
                else
                {
                    try {
                        if (check_dns_required == true) {
                            // Resolve the host on a worker thread, waiting at most timeout_ms
                            DNSResolver dnsResolver = new DNSResolver("www.ralvanor.com");
                            Thread dnsResolverThread = new Thread(dnsResolver);
                            dnsResolverThread.start();
                            // join returns after at most timeout_ms, so the result is read at once
                            // whether or not the worker has finished. With a 3000 ms timeout, a
                            // lookup still running at that point is judged by whatever get() holds
                            // then.
                            dnsResolverThread.join(timeout_ms);
                            if (dnsResolver.get() != null) {
                                check_dns_required = false;
                                return true;
                            } else {
                                check_dns_required = true;
                                return false;
                            }
                        }
                        else
                        {
                            return true;
                        }
                    }catch(Exception e)
                    {
                        check_dns_required = true;
                        return false;
                    }
                }
            } else{
                check_dns_required = true;
                return false;
            }
        }catch (Exception e)
        {
            check_dns_required = true;
            return false;
        }
    }
}
