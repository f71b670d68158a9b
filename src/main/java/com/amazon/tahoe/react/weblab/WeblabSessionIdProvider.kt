/*
 * Derives a session id from the primary account, or logs and returns null when there is no
 * account.
 */
package com.amazon.tahoe.react.weblab

import com.amazon.tahoe.react.auth.AmazonAccountManager
import com.amazon.tahoe.react.log.Logger
import java.math.BigInteger

class WeblabSessionIdProvider {

    fun getSessionId(accountManager: AmazonAccountManager): String? {
        var returnValue: String? = null
        val directedId = accountManager.primaryAccount
        if (null != directedId) {
            val customerIdSegments = directedId.split(".")
            val customerIdSuffixInRadix36 = customerIdSegments.takeLast(1)[0]
            // The last dot-separated segment is parsed as base 36, which throws on characters
            // outside that alphabet, and is then rendered in decimal.
            val customerId: String = BigInteger(customerIdSuffixInRadix36, 36).toString(10)
            val customerIdSuffix: String = customerId.takeLast(17)
            val sb = StringBuilder(19)
            // Keeps the last 17 digits and inserts hyphens before indexes 3 and 10, so
            // 12345678901234567 becomes 123-4567890-1234567. Shorter numbers get fewer or shifted
            // hyphens.
            for ((i, c) in customerIdSuffix.withIndex()) {
                if (i == 3 || i == 10) {
                    sb.append("-$c")
                } else {
                    sb.append(c)
                }
            }

            returnValue = sb.toString()
        } else {
            Logger.error(TAG, "directedId not found, unable to generate sessionId ")
        }
        return returnValue
    }

    companion object {
        const val TAG = "WeblabSessionIdProvider"
    }
}
