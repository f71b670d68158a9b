package com.amazon.tahoe.react

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.utils.CodeBranchSharedPrefs
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * A manager class for local PIN storage, which can be used to authorize parents to view the protected settings.
 */
object LocalPinStorageManager {

    private const val TAG = "LocalPinStorageManager"

    private const val ACCOUNT_PREFERENCES = "ACCOUNT_PREFERENCES"
    private const val PIN_KEY = "PIN"
    /**
     * Counts both salt bytes and salt chars. ISO_8859_1 maps each byte to exactly one char, so the
     * two lengths match.
     */
    private const val SALT_LENGTH = 32

    /** Handle locking mechanism with consecutive incorrect pin attempts */
    private const val IS_PIN_LOCKED_KEY = "IS_PIN_LOCKED"
    /**
     * Held in memory only, so the count restarts with the process. The lock flag itself is
     * persisted in preferences.
     */
    private var numIncorrectPinAttempts = 0

    //Local Pin Modal Constants
    private const val TEXT_VIEW_PADDING = 10
    private const val TEXT_VIEW_SIZE = 15f
    private const val EDIT_TEXT_MARGIN = 20

    /**
     * Checks if there is a stored PIN.
     *
     * @param context A context.
     * @return True if a PIN is stored, false otherwise.
     */
    fun storedPinExists(context: Context): Boolean {
        return getStoredPin(context) != null
    }

    /**
     * Check if a given PIN matches the stored one.
     *
     * @param context A context.
     * @param enteredPin The PIN to verify.
     * @return True if the PIN entered matches the stored PIN, false otherwise.
     */
    fun verifyPin(context: Context, enteredPin: String): Boolean {
        val storedPin = getStoredPin(context)
        if (storedPin != null) {
            // The stored value is the salt followed by the digest: 32 salt chars plus the 32-char
            // SHA-256 digest, 64 in all. A stored value shorter than 32 chars makes substring
            // throw.
            val salt = storedPin.substring(0, SALT_LENGTH)
            // Rehashes the entry with the stored salt and compares the whole salt-plus-digest
            // string.
            return storedPin == salt + hash(enteredPin, salt)
        }
        return false
    }

    /**
     * Updates the PIN stored locally.
     *
     * @param context A context.
     * @param newPin The PIN to store.
     */
    fun updateStoredPin(context: Context, newPin: String) {
        // A fresh salt on every update gives the same PIN a different stored value each time.
        val salt = generateSalt()
        val hashedPin = hash(newPin, salt)
        val preferences = getPreferences(context)
        preferences.edit().putString(PIN_KEY, salt + hashedPin).apply()
        // Setting a PIN clears any lockout and the failure count.
        resetIncorrectPinAttempts(context)
        Logger.info(TAG, "PIN was successfully updated.")
    }

    /**
     * Removes the PIN stored locally.
     *
     * @param context A context.
     */
    fun removeStoredPin(context: Context) {
        getPreferences(context).edit().remove(PIN_KEY).apply()
        resetIncorrectPinAttempts(context)
        Logger.info(TAG, "PIN was successfully removed")
    }

    /**
     * Shows a dialog which asks the user to enter the parent PIN and verifies it against the stored PIN.
     *
     * @param activity The activity on which the dialog should appear.
     * @param callback Called with the result of the authentication: granted, wrong password, switch to Amazon
     *     password, or cancelled by the user.
     */
    fun showConfirmPinAlert(activity: Activity, callback: (AuthenticationResult) -> Unit) {
        val applicationContext = activity.applicationContext
        // Assigned only once runOnUiThread creates the dialog. The link listener reads it later,
        // hence the safe call.
        var dialog: AlertDialog? = null

        val builder = AlertDialog.Builder(activity)
        builder.apply {
            setTitle(R.string.protected_settings)
            setMessage(R.string.enter_parent_pin)
        }

        val editText = EditText(activity).apply {
            // Numeric keyboard with masked digits. Entry is capped at four characters.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
            transformationMethod = PasswordTransformationMethod.getInstance()
        }

        // The link that switches to Amazon password authentication
        val switchAuth = TextView(activity).apply {
            setText(R.string.switch_to_amazon_password)
            textSize = TEXT_VIEW_SIZE
            // Falls back to the plain text color when the theme defines no link color.
            setTextColor(editText.linkTextColors?.defaultColor ?: editText.currentTextColor)
            typeface = Typeface.DEFAULT_BOLD
            setOnClickListener {
                callback(AuthenticationResult.SWITCH_AUTH)
                dialog?.dismiss()
            }
        }

        // add padding/margins for pin modal
        val parentLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }

        val editTextParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT).apply {
            setMargins(dpToPx(EDIT_TEXT_MARGIN), 0, dpToPx(EDIT_TEXT_MARGIN), 0)
        }

        editText.layoutParams = editTextParams
        // One LayoutParams instance is shared, so both views get the same side margins.
        switchAuth.layoutParams = editTextParams   //use that so both elements have the same margins

        switchAuth.setPadding(0, dpToPx(TEXT_VIEW_PADDING), 0, dpToPx(TEXT_VIEW_PADDING))

        parentLayout.apply {
            addView(editText)
            addView(switchAuth)
        }

        builder.setView(parentLayout)

        builder.setPositiveButton(R.string.ok) { _, _ ->
            ProgressActivity.show(activity)
            val enteredPin = editText.text.toString()
            if (verifyPin(applicationContext, enteredPin)) {
                ProgressActivity.close()
                resetIncorrectPinAttempts(applicationContext)
                callback(AuthenticationResult.GRANTED)
            } else {
                ProgressActivity.close()
                // The callback runs before this attempt is counted. Inside it, isPinUsageLocked
                // still shows the state from before this failure.
                callback(AuthenticationResult.WRONG_PASSWORD)
                trackIncorrectPinAttempts(applicationContext)
            }
        }
        builder.setNegativeButton(R.string.cancel) { _, _ ->
            callback(AuthenticationResult.USER_CANCELLED)
        }

        // Dialog creation, show and focus run on the UI thread, whatever thread calls this method.
        activity.runOnUiThread {
            dialog = builder.create()
            // Forces the soft keyboard open when the field gains focus. The requestFocus after
            // show triggers this.
            editText.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) {
                dialog?.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                )
            } }
            dialog?.show()
            editText.requestFocus()
        }
    }

    /**
     * Checks whether the local PIN code branch is enabled.
     * @returns True if the user is qualified to use local PIN codes
     */
    fun isCodeBranchEnabled(activity: Activity): Boolean {
        val testabilityHandler = (activity.application as FreeTimeApplication).testabilityHandler
        val codeBranchSharedPrefs = CodeBranchSharedPrefs(testabilityHandler, activity.applicationContext)
        // A null branch list counts as disabled.
        return codeBranchSharedPrefs.getEnabledCodeBranches()?.contains("localPin") ?: false
    }

    /**
     * Checks if PIN authentication has been temporarily locked out
     * @return True if the current PIN has been locked, False otherwise
     */
    fun isPinUsageLocked(context: Context): Boolean {
        return getPreferences(context).getBoolean(IS_PIN_LOCKED_KEY, false)
    }

    /**
     * Reset all incorrect Pin attempts recorded and unlock PIN authentication if locked
     * @param context A context.
     */
    fun resetIncorrectPinAttempts(context: Context) {
        numIncorrectPinAttempts = 0
        getPreferences(context).edit().putBoolean(IS_PIN_LOCKED_KEY, false).apply()
    }

    /**
     * Internal hashing function for the entered PIN
     * @param pin Pin entered by user
     * @param salt used to create a different hash for the same pin value
     */
    private fun hash(pin: String, salt: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The salt comes first, then the PIN. ISO_8859_1 keeps one byte per char, so the salt
        // bytes survive the round trip through String.
        md.update((salt.substring(0, SALT_LENGTH) + pin).toByteArray(Charsets.ISO_8859_1))
        // The 32 digest bytes map one to one into a 32-char string, which is stored as is.
        return String(md.digest(), Charsets.ISO_8859_1)
    }

    /**
     * Generates the salt used to create different hashes for the same password.
     * @return the SALT_LENGTH char long salt.
     */
    private fun generateSalt(): String {
        val bytes = ByteArray(SALT_LENGTH)
        val random = SecureRandom()
        random.nextBytes(bytes)
        return String(bytes, Charsets.ISO_8859_1)
    }

    /**
     * Tracks every time a user enters an incorrect PIN. After 3 consecutive incorrect PIN entries,
     * PIN usage is locked.
     * @param context A context.
     */
    private fun trackIncorrectPinAttempts(context: Context) {
        // The lock is set on the third consecutive failure and the counter restarts at 0. Only
        // resetIncorrectPinAttempts writes the flag back to false.
        numIncorrectPinAttempts++
        if (numIncorrectPinAttempts >= 3) {
            //locks PIN on third incorrect pass
            numIncorrectPinAttempts = 0
            getPreferences(context).edit().putBoolean(IS_PIN_LOCKED_KEY, true).apply()
        }
    }

    /**
     * Gets the currently stored PIN.
     *
     * @param context A context.
     * @return The stored PIN, if any. Null otherwise.
     */
    private fun getStoredPin(context: Context): String? {
        return getPreferences(context).getString(PIN_KEY, null)
    }

    /**
     * Gets access to the account preferences.
     *
     * @param context A context.
     * @return The SharedPreferences to use to store the data.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * Uses the system display density, not the activity's. For example, at density 2.0, 20 dp
     * gives 40 px. Fractions are truncated.
     */
    private fun dpToPx(dp: Int): Int =
            (dp * Resources.getSystem().displayMetrics.density).toInt()
}
