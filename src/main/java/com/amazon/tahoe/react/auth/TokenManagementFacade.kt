/*
 * Requests cookies for an account from TokenManagement. It always forces a refresh and limits the
 * request to the domain taken from the given url.
 */
package com.amazon.tahoe.react.auth

import android.os.Bundle

import com.amazon.identity.auth.device.api.Callback
import com.amazon.identity.auth.device.api.TokenManagement

class TokenManagementFacade(private val tokenManager: TokenManagement) {
    fun getCookies( directedId: String?,
                    url: String,
                    callback: Callback) {
        val option = Bundle().apply {
            putBoolean("com.amazon.identity.auth.device.api.cookiekeys.options.forcerefresh", true)
        }
        tokenManager.getCookies(directedId, getDomain(url), option, callback)
    }

    // Takes the url from "amazon" up to the first '/' or '?'
    private fun getDomain(url: String): String? {
        // Matches the first "amazon" anywhere in the url. Only '/' and '?' end the match, so a
        // port after the host is kept, and a url without "amazon" gives null.
        val pattern = Regex("amazon[^/?]*")
        return pattern.find(url)?.value
    }
}
