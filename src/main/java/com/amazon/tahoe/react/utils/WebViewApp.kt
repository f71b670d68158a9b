/*
 * Lists known WebView provider apps by package name, each with a readable display name.
 */
package com.amazon.tahoe.react.utils

enum class WebViewApp(val packageName: String, val appName: String) {

    ANDROID_SYSTEM_WEBVIEW("com.google.android.webview", "Android System WebView"),
    AOSP_WEBVIEW("com.android.webview", "Android WebView"),
    CHROME("com.android.chrome", "Google Chrome");
}
