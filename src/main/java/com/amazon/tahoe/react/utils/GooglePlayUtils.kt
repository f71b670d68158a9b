/*
 * Works out which installed web view provider package is usable, checks its major version against
 * limits from app resources, and builds a store link for an app. getAvailableWebViewPackageName
 * feeds both the upgrade check and, through getWebViewPackageInfo, the version parse. Every
 * enabled-state lookup goes through the package manager and treats an unknown package as not
 * enabled.
 */
package com.amazon.tahoe.react.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.amazon.tahoe.react.R

class GooglePlayUtils (private val context: Context) {
    companion object {
        /**
         * Candidate providers, checked in the priority order fixed by
         * getAvailableWebViewPackageName.
         */
        private var ANDROID_WEBVIEW_PACKAGE_NAME = "com.google.android.webview"
        private var AOSP_WEBVIEW_PACKAGE_NAME = "com.android.webview"
        private var CHROME_PACKAGE_NAME = "com.android.chrome"
    }

    fun canUpgradeAvailableWebView(): Boolean {
        val activeWebView = getAvailableWebViewPackageName()
        // True only when a provider was found and it is not the AOSP web view.
        return activeWebView != null && activeWebView != AOSP_WEBVIEW_PACKAGE_NAME
    }

    fun hasCompatibleWebViewInstalled(): Boolean {
        val minimumMajorVersion = context.resources.getInteger(R.integer.webview_minimum_major_version)
        val blacklistedMajorVersions = context.resources.getIntArray(R.array.webview_blacklisted_major_versions)
        // An unreadable version yields false. For example, version 70 with minimum 60 and
        // blacklist [65] passes, while 65 fails.
        return getWebViewMajorVersion()
            ?.let { version ->
                version >= minimumMajorVersion && !blacklistedMajorVersions.contains(version)
            }
            ?: false
    }

    fun getAvailableWebViewPackageName(): String? {
        return when {
            // Chrome counts as the provider only on API level N or later.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                isApplicationEnabled(
                    CHROME_PACKAGE_NAME
                ) ->
                CHROME_PACKAGE_NAME
            // Unlike the other two, the Google web view is accepted even when the user has
            // disabled it.
            isApplicationEnabled(
                ANDROID_WEBVIEW_PACKAGE_NAME
            ) || isApplicationUserDisabled(
                ANDROID_WEBVIEW_PACKAGE_NAME
            ) ->
                ANDROID_WEBVIEW_PACKAGE_NAME
            isApplicationEnabled(
                AOSP_WEBVIEW_PACKAGE_NAME
            ) ->
                AOSP_WEBVIEW_PACKAGE_NAME
            else -> null
        }
    }

    /**
     * Builds a view intent for the store's market details URI of packageId; the caller must start
     * it.
     */
    fun getAppDetailPageIntent(packageId: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageId"))
    }

    /**
     * Takes the text before the first dot of versionName, so "70.0.1" gives 70; a missing name or
     * a non-numeric head gives null.
     */
    private fun getWebViewMajorVersion(): Int? {
        return getWebViewPackageInfo()
            ?.versionName
            ?.split(".")
            ?.get(0)
            ?.let {
                try {
                    it.toInt()
                } catch (e: NumberFormatException) {
                    null
                }
            }
    }

    private fun getWebViewPackageInfo(): PackageInfo? {
        return getAvailableWebViewPackageName()?.let {
            context.packageManager.getPackageInfo(it, 0)
        }
    }

    private fun isApplicationEnabled(packageName: String): Boolean {
        return try {
            val enabledState = context.packageManager.getApplicationEnabledSetting(packageName)
            when (enabledState) {
                // In the default state, the enabled flag from the application info decides.
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ->
                    context.packageManager.getApplicationInfo(packageName, 0).enabled
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                else -> false
            }
        } catch (e: PackageManager.NameNotFoundException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /**
     * Check if app is disabled by user
     */
    private fun isApplicationUserDisabled(packageName: String): Boolean {
        return try {
            when (context.packageManager.getApplicationEnabledSetting(packageName)) {
                // Only a user-initiated disable counts; every other state returns false.
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER -> true
                else -> false
            }
        } catch (e: PackageManager.NameNotFoundException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
