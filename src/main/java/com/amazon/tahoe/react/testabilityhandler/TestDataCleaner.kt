/*
 * Wipes account state for test runs. The primary account is made current and the device is
 * deregistered asynchronously. The ACCOUNT_PREFERENCES store is cleared only when the
 * deregistration callback reports success. On error the preferences are left as they are and a
 * fixed message is logged.
 */
package com.amazon.tahoe.react.testabilityhandler

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.amazon.identity.auth.device.api.Callback
import com.amazon.tahoe.react.auth.AmazonAccountManager

internal class TestDataCleaner(private val accountManager: AmazonAccountManager) {
    fun clearData(context: Context) {
        // Switch to the primary account before deregistering the device
        accountManager.setCurrentAccountToPrimaryAccount()
        accountManager.deregisterDevice(object : Callback {
            override fun onSuccess(result: Bundle?) {
                // clear() removes every key in the store, and apply() commits the change
                // asynchronously without blocking the callback.
                getPreferences(context).edit().clear().apply()
            }

            override fun onError(error: Bundle?) {
                Log.e(TAG, "com.amazon.dcp.sso.ErrorCode:com.amazon.dcp.sso.ErrorMessage")
            }
        })
    }

    @Suppress("MaxLineLength")
    private fun getPreferences(context: Context): SharedPreferences {
        // The preferences are opened by name rather than through the current account.
        return context.getSharedPreferences(
            "ACCOUNT_PREFERENCES",
            Context.MODE_PRIVATE
        )
    }

    companion object {
        const val TAG = "TestDataCleaner"
    }
}
