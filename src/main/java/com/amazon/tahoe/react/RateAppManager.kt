package com.amazon.tahoe.react

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.LinearLayout
import com.amazon.tahoe.react.utils.BrandProvider
import com.amazon.tahoe.react.utils.GooglePlayUtils

/**
 * Controls the app rate logic for the FreeTime app.
 *
 * @param enableDelayWindowEpochForQA Whether the shortened delay window for QA testing is used.
 */
class RateAppManager
/**
 * Uses the same preferences file, ACCOUNT_PREFERENCES, as ProtectedFeatureManager. Keys here must
 * not clash with its keys.
 */
constructor(private val googlePlayUtils: GooglePlayUtils, private val context: Context, private val enableDelayWindowEpochForQA: Boolean = false) {

    companion object {
        const val PACKAGE_ID: String = "com.amazon.tahoe.freetime"
        val CHILD_ACTIVITIES = listOf(
                "com.amazon.tahoe.react.FreeTimeReactActivity",
                "com.amazon.tahoe.react.FreeTimeReactInterstitialActivity",
                "com.amazon.tahoe.react.aiv.AivWebViewActivity",
                "com.amazon.tahoe.react.yjreader.YJReaderWebViewActivity"

        )
        private const val CHILD_USE = "childAppUse"
        /**
         * 30 × 24 × 3600 × 1000 ms.
         */
        private const val DELAY_WINDOW_EPOCH_MILLISECONDS = 2_592_000_000L // 30 days
        private const val QA_DELAY_WINDOW_EPOCH_MILLISECONDS = 300_000L // 5 minutes
        /**
         * A 0 reads as not rated, never asked (epoch 0, so outside any window) and no child use.
         */
        private const val DEFAULT_VALUE = 0L // Value returned for missing shared preferences entries.
        private const val LAST_RATE_APP_REQUEST = "lastRateAppRequest"
        /**
         * The prompt needs at least 3 recorded child uses.
         */
        private const val MAX_INSUFFICIENT_CHILD_USE = 2L
        private const val HAS_RATED_APP = "hasRatedApp"
        private const val PREF_NAME = "ACCOUNT_PREFERENCES"
        const val INTERSTITIAL_ACTIVITY = "com.amazon.tahoe.react.FreeTimeReactInterstitialActivity"
        const val FREETIME_REACT_ACTIVITY = "com.amazon.tahoe.react.FreeTimeReactActivity"
        const val AIV_ACTIVITY = "com.amazon.tahoe.react.aiv.AivWebViewActivity"
        const val READER_ACTIVITY = "com.amazon.tahoe.react.yjreader.YJReaderWebViewActivity"
    }

    /**
     * If the [activity] is whitelisted, track the child use in the app. We only want to track child use to gate the
     * rate APP pop up.
     */
    fun incrementIfChildUse(activity: Activity) {
        // Entries are full class names, so the activity's full class name is compared.
        if (CHILD_ACTIVITIES.contains(activity.javaClass.name)) {
            incrementChildUse()
        }
    }

    /**
     * Increments the default/current child use value for this app.
     */
    fun incrementChildUse() {
        // apply() writes to disk asynchronously, but the in-memory value updates at once, so the
        // next read sees the new count.
        val childUse = getChildUse() + 1
        getSharedPreferences().edit().apply {
            putLong(CHILD_USE, childUse)
            apply()
        }
    }

    /**
     * Requests to display an [AlertDialog] for requesting the parent to rate this app.
     *
     * @param activity the underlying presented activity where we will display the dialog
     */
    fun requestAppRate(activity: Activity) {

        if (shouldDisplayRateAppRequest()) {

            displayAppRateDialog(activity)
        }
    }

    /**
     * Records the time the app was rated, which stops further rate requests.
     */
    fun setHasRated() {

        getSharedPreferences().edit().apply {
            // Any stored timestamp above 0 makes hasRated() true for good.
            putLong(HAS_RATED_APP, System.currentTimeMillis())
            apply()
        }
    }

    private fun displayAppRateDialog(activity: Activity) {

        val alert = AlertDialog.Builder(activity)
        alert.setTitle(context.getString(R.string.rate_app_title, BrandProvider.getFreeTimeSubscriptionBrand()))
        alert.setMessage(R.string.rate_app_description)
        val container = LinearLayout(activity)
        alert.setView(container)

        alert.setPositiveButton(R.string.rate_app_button) { _, _ ->
            val intent = googlePlayUtils.getAppDetailPageIntent(PACKAGE_ID)
            // Needed because context may not be an Activity, and starting an activity from such a
            // context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // Marked as rated on tap, whether or not the store page actually opened.
            setHasRated()
        }
        alert.setNeutralButton(R.string.not_now) { _, _ ->

        }

        activity.runOnUiThread {
            alert.show()
            // The window starts when the dialog is shown, so "Not now" or a dismissal still waits
            // the full delay.
            setLastRateAppRequestDate()
        }
    }

    /**
     * We should only request parents to rate the app under the following criteria:
     * 1. The user has not yet rated the app
     * 2. We have not requested the user to rate the app in the last 30 days
     * 3. The user has spent enough time in the child use to impress the user
     */
    private fun shouldDisplayRateAppRequest(): Boolean {
        // For example, with no rating, a last request 31 days ago and a child use of 3, the dialog
        // is shown.
        return !hasRated()
                && !inRequestDelayWindow()
                && getChildUse() > MAX_INSUFFICIENT_CHILD_USE
    }

    private fun setLastRateAppRequestDate() {
        getSharedPreferences().edit().apply {
            putLong(LAST_RATE_APP_REQUEST, System.currentTimeMillis())
            apply()
        }
    }

    private fun getChildUse() = getValue(CHILD_USE)

    private fun inRequestDelayWindow(): Boolean {
        val lastAppRateRequest = getValue(LAST_RATE_APP_REQUEST)
        val currentTime = System.currentTimeMillis()
        // If the clock moves backwards, the difference goes negative and still counts as inside
        // the window.
        val timeSinceLastAppRateRequest = currentTime - lastAppRateRequest

        return timeSinceLastAppRateRequest < getDelayWindowEpoch()
    }

    private fun getDelayWindowEpoch(): Long {
        return if (enableDelayWindowEpochForQA) QA_DELAY_WINDOW_EPOCH_MILLISECONDS else DELAY_WINDOW_EPOCH_MILLISECONDS
    }

    private fun hasRated(): Boolean {
        return getValue(HAS_RATED_APP) > DEFAULT_VALUE
    }

    private fun getValue(key: String): Long {
        return getSharedPreferences().getLong(key, DEFAULT_VALUE)
    }

    private fun getSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }


}
