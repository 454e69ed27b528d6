// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the WebView is registered with
// nothing and no ad is served.
package com.google.android.gms.ads;

import android.webkit.WebView;

public class MobileAds {

    public static void registerWebView(WebView webView) {
    }
}
