package com.amazon.tahoe.react.webview

import android.app.AlertDialog
import android.content.Context
import android.content.Intent

import com.amazon.tahoe.react.ActivityTracker
import com.amazon.tahoe.react.R
import com.amazon.tahoe.react.utils.BrandProvider
import com.amazon.tahoe.react.utils.GooglePlayUtils

class WebViewUpdater(
        private val googlePlayUtils: GooglePlayUtils,
        // disableWebViewUpdateForQA is a flag when set to true, disable apps from checking whether you utilizing a new version of WebView
        private val disableWebViewUpdateForQA: Boolean = false
) {
    /**
     * Returns true if we need to update WebView.
     */
    fun shouldUpdate() : Boolean =
            !disableWebViewUpdateForQA
            && (!googlePlayUtils.hasCompatibleWebViewInstalled() && googlePlayUtils.canUpgradeAvailableWebView())

    /**
     * If a WebView package is available this method directs users to its Google Play app detail page
     * to perform the update.
     */
    fun update(context: Context) {
        // Without an available WebView package this returns silently and no dialog appears.
        val packageId = googlePlayUtils.getAvailableWebViewPackageName() ?: return
        showAlertDialog(context, packageId)
    }

    private fun showAlertDialog(context: Context, packageId: String) {
        // Nothing is shown when there is no current activity, because the dialog is built on the
        // activity rather than on the passed context.
        ActivityTracker.getCurrentActivity()?.let { currentActivity ->
            currentActivity.runOnUiThread {
                val alert = AlertDialog.Builder(currentActivity)
                alert.setTitle(R.string.update_software)
                alert.setMessage(context.getString(R.string.update_webview_message, BrandProvider.getFreeTimeBrand()))
                alert.setPositiveButton(R.string.update) { _, _ ->
                    val intent = googlePlayUtils.getAppDetailPageIntent(packageId).apply {
                        // NEW_TASK lets startActivity work when the passed context is not an
                        // activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                }
                // The empty listener just closes the dialog without any action.
                alert.setNegativeButton(R.string.cancel) { _, _ -> }
                alert.show()
            }
        }
    }
}
