/*
 * Controls which account is active as the user moves between screens, switching between the
 * primary (adult) account and the last active child saved in shared preferences.
 * handleProfileSwitch sorts each feature name into three groups: bypassed names are granted at
 * once, protected names may need a password, and any other name switches back to the child and is
 * granted. A password check shows an AlertDialog and passes the typed password to
 * authenticateAccount, then turns the error bundle into an AuthenticationResult. Failures other
 * than cancellation show a second dialog before the result reaches the caller. Each account switch
 * emits PROFILE_SWITCH to React, with the child id or null for the primary account.
 */
package com.amazon.tahoe.react

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.amazon.identity.auth.device.api.Callback
import com.amazon.identity.auth.device.api.SigninOption
import com.amazon.tahoe.react.auth.AmazonAccountManager
import com.amazon.tahoe.react.utils.ReactEvent
import com.amazon.tahoe.react.utils.ReactEventEmitter

/**
 * Manages access to protected features.
 */
class ProtectedFeatureManager
constructor(private val accountManager: AmazonAccountManager, private val reactEventEmitter: ReactEventEmitter) {
    companion object {
        private const val TAG = "ProtectedFeatureManager"
        /**
         * Names are matched exactly with List.contains, so case matters, and a name in neither
         * list counts as a child screen.
         */
        private val PROTECTED_FEATURES = listOf(
                "WelcomeScreen", "AddChild", "AvatarPickerBottomSheet", "ChildSettings", "DatePicker", "EditChild", "EditChildAvatarPicker", "Feedback",
                "ProfilePicker", "SelectCOR", "Settings", "SettingsWebView", "Subscription", "SwitchProfile", "ParentalGate", "ParentDashboard",
                "GuidedAccess", "WebContentLearnMore", "About", "SimpleWebView", "UnrecoverableFailureScreen", "LegalInformation", "AppUpgrade",
                "ManageSubscription", "OneClick", "ManageSubscriptionSettings")
        /**
         * The bypass list is checked first, so a name that appears in both lists is always granted
         * without a check.
         */
        private val BYPASS_CHECK_FEATURES = listOf("Loading", "Blocking", "OfflineRetry", "DebugPanel", "Sunset")
        private const val EDIT_TEXT_MARGIN = 16
        val MAP_ERROR_CODE_KEY = "com.amazon.map.error.errorCode"
        /**
         * These codes are compared with the integer read from the authentication error bundle; any
         * other code counts as a wrong password.
         */
        val MAP_INTERNET_ERROR_CODE = 401
        val MAP_USER_CANCELLED = 405
    }

    // The manager starts on the primary account, so the first child screen switches back to a
    // stored child, if there is one.
    init {
        accountManager.setCurrentAccountToPrimaryAccount()
    }

    /**
     * Checks access to a protected screen.
     *
     * @param feature The feature to check access for.
     * @param callback Receives whether the user has authenticated and the screen can be navigated.
     */
    fun handleProfileSwitch(context: Context, feature: String, callback: (AuthenticationResult) -> Unit) {
        // Bypass the check.
        if (BYPASS_CHECK_FEATURES.contains(feature)) {
            callback.invoke(AuthenticationResult.GRANTED)
            return
        }

        if (PROTECTED_FEATURES.contains(feature)) {
            // The result may arrive later, from a dialog button handler, instead of before this
            // method returns.
            maySwitchToAdult { result ->
                callback.invoke(result)
            }
        } else {
            // The switch happens before the callback, so the callback already sees the child
            // account as current.
            maySwitchToChild(context)
            callback.invoke(AuthenticationResult.GRANTED)
        }
    }

    /**
     * A child screen coming back to the front switches back to the last active child; protected
     * and bypassed features keep the current account.
     */
    fun maySwitchToChildOnActivityResume(context: Context, feature: String) {
        if (!BYPASS_CHECK_FEATURES.contains(feature) && !PROTECTED_FEATURES.contains(feature)) {
            maySwitchToChild(context)
        }
    }

    private fun maySwitchToChild(context: Context) {
        // With no current account there is nothing to switch from, and no event is emitted.
        val currentAccount = accountManager.account ?: return

        // The key is missing when no child has been stored. Then the empty default means there is
        // no child to switch to.
        val lastActiveChildId = getPreferences(context).getString("LAST_ACTIVE_CHILD_ID_KEY", "")
        // For example, if the current account is "A1" and the stored id is "A1", nothing changes;
        // a missing key gives "" and also returns early.
        if (currentAccount == lastActiveChildId || lastActiveChildId == "") {
            return
        }

        lastActiveChildId?.let {
            // The child is registered with the account manager before it is made the current
            // account.
            registerAccount(lastActiveChildId)
            accountManager.setCurrentAccount(lastActiveChildId)
        }

        reactEventEmitter.emit(ReactEvent.PROFILE_SWITCH, lastActiveChildId)
    }

    private fun maySwitchToAdult(response: (AuthenticationResult) -> Unit) {
        val account = accountManager.account
        // With no account there is nobody to authenticate, so access is granted without a prompt.
        if (account == null) {
            response.invoke(AuthenticationResult.GRANTED)
            return
        }

        // Parent mode grants access without a prompt and emits no event.
        if (accountManager.isInParentMode) {
            // The request is already authenticated
            response.invoke(AuthenticationResult.GRANTED)
            return
        }

        val currentActivity = ActivityTracker.getCurrentActivity()
        currentActivity?.let { activity ->
            confirmPrimaryAccountPassword(activity) { result ->
                when (result) {
                    AuthenticationResult.GRANTED -> {
                        // The account switches to primary before the event and the grant, so
                        // listeners see the adult account.
                        accountManager.setCurrentAccountToPrimaryAccount()
                        reactEventEmitter.emit(ReactEvent.PROFILE_SWITCH, null)
                        response.invoke(AuthenticationResult.GRANTED)
                    }
                    AuthenticationResult.USER_CANCELLED -> {
                        response.invoke(result)
                    }
                    else -> {
                        // INTERNET_ERROR and WRONG_PASSWORD reach the caller only after the user
                        // dismisses the error dialog.
                        showErrorMessage(activity, result, response)
                    }
                }
            }
        }
    }

    private fun registerAccount(accountId: String) {
        accountManager.registerAccount(accountId)
    }

    private fun getPreferences(context: Context): SharedPreferences {
        // RateAppManager uses this same preferences file name.
        return context.getSharedPreferences("ACCOUNT_PREFERENCES", Context.MODE_PRIVATE)
    }

    /**
     * Prompts the user to confirm their [AmazonAccount] password in order to prove they are a parent
     * to unlock the parent settings.
     *
     * @param activity The currently presented activity
     * @param promptHandler The presenter prompt handler on which to calback
     */
    private fun confirmPrimaryAccountPassword(activity: Activity, promptHandler: (AuthenticationResult) -> Unit) {
        val alert = AlertDialog.Builder(activity)
        alert.setTitle(R.string.protected_settings)
        alert.setMessage(R.string.enter_amazon_password)

        val input = EditText(activity)
        // The password input type and the transformation method together hide the typed
        // characters.
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        input.transformationMethod = PasswordTransformationMethod.getInstance()

        val container = LinearLayout(activity)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // For example, 16 dp at a density of 2.0 gives a 32 px margin on the left and right only.
        val margin = dpToPx(EDIT_TEXT_MARGIN)
        params.setMargins(margin, 0, margin, 0)
        input.layoutParams = params

        container.addView(input)
        alert.setView(container)
        alert.setPositiveButton(R.string.ok) { _, _ ->
            ProgressActivity.show(activity)
            val password = input.text.toString()
            accountManager.authenticateAccount(activity, SigninOption.WebviewConfirmCredentials, password, object : Callback {
                override fun onSuccess(options: Bundle?) {
                    ProgressActivity.close()
                    promptHandler.invoke(AuthenticationResult.GRANTED)
                }

                override fun onError(errorBundle: Bundle?) {
                    ProgressActivity.close()

                    // A null bundle gives a null code, and a bundle without the key gives 0. Both
                    // fall to WRONG_PASSWORD.
                    val errorCode = errorBundle?.getInt(MAP_ERROR_CODE_KEY)
                    when (errorCode) {
                        MAP_INTERNET_ERROR_CODE -> {
                            promptHandler.invoke(AuthenticationResult.INTERNET_ERROR)
                        }
                        MAP_USER_CANCELLED -> {
                            promptHandler.invoke(AuthenticationResult.USER_CANCELLED)
                        }
                        else -> {
                            promptHandler.invoke(AuthenticationResult.WRONG_PASSWORD)
                        }
                    }
                }
            })

        }
        // The Cancel button and a dismissal with back or an outside tap both report
        // USER_CANCELLED.
        alert.setNegativeButton(R.string.cancel) { _, _ ->
            promptHandler.invoke(AuthenticationResult.USER_CANCELLED)
        }
        alert.setOnCancelListener {
            promptHandler.invoke(AuthenticationResult.USER_CANCELLED)
        }

        // The dialog is shown on the UI thread, so this method can be called from other threads.
        activity.runOnUiThread {
            alert.show()
        }
    }

    internal fun showErrorMessage(activity: Activity, errorCode: AuthenticationResult, promptHandler: (AuthenticationResult) -> Unit) {
        val alert = AlertDialog.Builder(activity)

        // Any result other than INTERNET_ERROR gets the wrong-password text.
        when (errorCode) {
            AuthenticationResult.INTERNET_ERROR -> {
                alert.setTitle(R.string.offline_dialog_title)
                alert.setMessage(R.string.offline_dialog_message)
            }
            else -> {
                alert.setTitle(R.string.wrong_password)
                alert.setMessage(R.string.password_incorrect)
            }
        }
        // OK and cancel both return the same result unchanged to the handler.
        alert.setPositiveButton(R.string.ok) { _, _ ->
            promptHandler.invoke(errorCode)
        }
        alert.setOnCancelListener {
            promptHandler.invoke(errorCode)
        }

        activity.runOnUiThread {
            alert.show()
        }
    }

    private fun dpToPx(dp: Int): Int {
        // The density comes from the system resources, not from the activity's resources.
        val displayMetrics = Resources.getSystem().displayMetrics
        // toInt truncates the value, so 16 dp at a density of 1.33 gives 21 px.
        return (dp * displayMetrics.density).toInt()
    }
}
