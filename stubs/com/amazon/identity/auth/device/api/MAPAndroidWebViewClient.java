// Stand-in for the sign-in library's MAPAndroidWebViewClient: the web view client that lets sign-in
// pages inside a web view reach the device's accounts. No sign-in pages are served here, so it is a
// plain WebViewClient bound to its activity.
package com.amazon.identity.auth.device.api;

import android.app.Activity;
import android.webkit.WebViewClient;

public class MAPAndroidWebViewClient extends WebViewClient {
    public MAPAndroidWebViewClient(Activity activity) {
    }
}
