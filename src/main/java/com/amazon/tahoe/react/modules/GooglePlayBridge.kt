package com.amazon.tahoe.react.modules

import android.content.Intent
import com.amazon.tahoe.react.utils.GooglePlayUtils
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** The bridge which exposes GooglePlay functionality to the JavaScript layer. */
class GooglePlayBridge(private val reactContext: ReactApplicationContext,
                       private val googlePlayUtils: GooglePlayUtils,
                       private val disableWebViewUpdateForQA: Boolean = false
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName() = GooglePlayBridge::class.java.simpleName

  /**
   * Determines if an update prompt for the WebView update should be shown based on the availability of the WebView
   * update. Does not inform how the update prompt should be shown.
   *
   * @param promise Will resolve to `true` if an update should be shown.
   */
  @ReactMethod fun shouldUpdateWebView(promise: Promise) {
    // && short-circuits, so when the QA flag is set Play is never queried. The upgrade check runs
    // only when no compatible WebView is installed.
    promise.resolve(
        !disableWebViewUpdateForQA
            && !googlePlayUtils.hasCompatibleWebViewInstalled()
            && googlePlayUtils.canUpgradeAvailableWebView())
  }

  /**
   * Opens the Google Play Store for the WebView update.
   */
  @ReactMethod
  fun updateWebView() {
    // Ensure the package name is not null
    googlePlayUtils.getAvailableWebViewPackageName()?.let { packageName ->
      val appDetailIntent = googlePlayUtils.getAppDetailPageIntent(packageName).apply {
        // Required because the intent is started from an application context, which has no task of
        // its own.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(appDetailIntent)
    }
  }
}
