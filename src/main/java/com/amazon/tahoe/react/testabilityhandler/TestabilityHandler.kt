/*
 * Construction reads the QA package's manifest metadata once. It keeps that metadata only when the
 * package is installed, has metadata and passes the signature check; otherwise Bundle.EMPTY is
 * used and every flag reads false or an empty string. enableTestability acts on two flags: it
 * clears account data through TestDataCleaner and switches on TestPerformanceLogger's shared flag.
 * The remaining properties are read by callers. The vals declared without initializers are
 * assigned in the init block at the end.
 */
package com.amazon.tahoe.react.testabilityhandler

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import com.amazon.tahoe.react.auth.AmazonAccountManager

/**
 * Reads testing flags from the metadata of an installed QA test app whose signature
 * matches this app's signature.
 */
class TestabilityHandler internal constructor(private val context: Context,
                                              private val accountManager: AmazonAccountManager) {
    private val isQaTestAppInstalled: Boolean
    private var testAppMetadata: Bundle

    @get:Suppress("unused")
    val isAppInTestingMode: Boolean

    @get:Suppress("unused")
    val isUseGammaEnabled: Boolean

    fun enableTestability() {
        enableDataCleanup()
        enablePerformanceLogger()
    }

    private fun enableDataCleanup() {
        // Clearing is asynchronous, because the preferences are only emptied when deregistration
        // later reports success.
        if (isCleanupDataEnabled()) {
            TestDataCleaner(accountManager).clearData(context)
        }
    }

    private fun enablePerformanceLogger() {
        if (isPerformanceLogsEnabled) {
            TestPerformanceLogger.enableLogger()
        }
    }

    val isWebViewDebugEnabled: Boolean
        get() = if (isQaTestAppInstalled) {
            testAppMetadata.getBoolean(ENABLE_WEB_VIEW_DEBUG_KEY, false)
        } else false

    val isPerformanceLogsEnabled: Boolean
        get() = if (isQaTestAppInstalled) {
            testAppMetadata.getBoolean(ENABLE_PERFORMANCE_LOGS_KEY, false)
        } else false

    private fun isCleanupDataEnabled(): Boolean {
        return if (isQaTestAppInstalled) {
            testAppMetadata.getBoolean(ENABLE_CLEAR_DATA_KEY, false)
        } else false
    }

    val isUpdateWebViewDisabled: Boolean
        get() = if (isQaTestAppInstalled) {
            testAppMetadata.getBoolean(DISABLE_UPDATE_WEB_VIEW_KEY, false)
        } else false

    val isQARateAppDelayWindowEnabled: Boolean
        get() = if (isQaTestAppInstalled) {
            testAppMetadata.getBoolean(ENABLE_QA_RATE_APP_DELAY_WINDOW, false)
        } else false

    /**
     * Returns "" when the QA app was not accepted, when the key is absent, or when its value is
     * not a string.
     */
    fun getQAMetadata(key: String): String {
        return if (isQaTestAppInstalled) {
            testAppMetadata.getString(key, "")
        } else ""
    }

    private fun getTestApplicationInfo(): ApplicationInfo? {
        return try {
            // GET_META_DATA is needed for metaData to be filled in; without it metaData is null
            // and init falls back to Bundle.EMPTY.
            packageManager.getApplicationInfo(QA_TEST_PACKAGE_NAME, PackageManager.GET_META_DATA)
        } catch (nameNotFoundException: Exception) {
            // A missing QA test app is expected; no exception is propagated and null is returned.
            null
        }
    }

    private fun hasMatchingSignature(testPackageName: String): Boolean {
        // Any result other than SIGNATURE_MATCH rejects the QA package, so its metadata is
        // ignored.
        return if (packageManager.checkSignatures(context.packageName, testPackageName) == PackageManager.SIGNATURE_MATCH) {
            true
        } else {
            Log.i(TAG, "The signature doesn't match.")
            false
        }
    }

    private val packageManager: PackageManager
        get() = context.packageManager

    companion object {
        private const val TAG = "TestabilityHandler"
        private const val QA_TEST_PACKAGE_NAME = "com.amazon.tahoe.qa"

        /**
         * Turns on WebView debugging
         */
        private const val ENABLE_WEB_VIEW_DEBUG_KEY = "com.amazon.tahoe.qa.WebViewDebug"

        /**
         * Uses gamma server endpoints
         */
        private const val ENABLE_USE_GAMMA_KEY = "com.amazon.tahoe.qa.UseGammaEndpoint"

        /**
         * Logs performance data into a file
         */
        private const val ENABLE_PERFORMANCE_LOGS_KEY = "com.amazon.tahoe.qa.PerformanceLogs"

        /**
         * Cleans up the data in the app
         */
        private const val ENABLE_CLEAR_DATA_KEY = "com.amazon.tahoe.qa.ClearData"
        /**
         * When this key is true, isUpdateWebViewDisabled reports true.
         */
        private const val DISABLE_UPDATE_WEB_VIEW_KEY = "com.amazon.tahoe.qa.UpdateWebView"
        private const val ENABLE_QA_RATE_APP_DELAY_WINDOW = "com.amazon.tahoe.qa.RateAppDelayWindow"
    }

    init {
        val applicationInfo = getTestApplicationInfo()
        testAppMetadata = if (applicationInfo != null && applicationInfo.metaData != null) {
            val testAppPackageName = applicationInfo.packageName

            val isSignatureCorrect = hasMatchingSignature(testAppPackageName)
            if (isSignatureCorrect) {
                applicationInfo.metaData
            } else Bundle.EMPTY
        } else {
            Bundle.EMPTY
        }
        // Bundle does not override equals, so this is an identity check: an accepted metadata
        // bundle counts as installed even if it holds no keys.
        isQaTestAppInstalled = testAppMetadata != Bundle.EMPTY
        isAppInTestingMode = isQaTestAppInstalled
        // Unlike the getter-based flags, this value is computed once here. A metadata value of
        // true gives true only if the signature also matched.
        isUseGammaEnabled = if (isQaTestAppInstalled) testAppMetadata.getBoolean(
                ENABLE_USE_GAMMA_KEY, false) else false
    }
}
