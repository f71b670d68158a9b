/*
 * Supplies the metrics transport with an OAuth access token for the account that MAPAccountManager
 * currently reports as active. Each call fetches the token through TokenManagement and returns
 * null when there is no active account or the fetch fails.
 */
package com.amazon.tahoe.react.auth

import android.content.Context

import com.amazon.client.metrics.thirdparty.transport.OAuthHelper
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.identity.auth.device.api.TokenKeys
import com.amazon.identity.auth.device.api.TokenManagement
import com.amazon.tahoe.react.log.Logger

import java.util.concurrent.TimeUnit

class MAPOAuthHelper(
    private val mapAccountManager: MAPAccountManager,
    private val context: Context) : OAuthHelper {

    /**
     * Blocks the calling thread for up to TIMEOUT_IN_MS while the token future completes.
     */
    override fun getAccessToken(): String? {
        var token: String? = null
        val activeAccount: String? = mapAccountManager.account
        if (!activeAccount.isNullOrEmpty())  {
            try {
                val tokenManagement = TokenManagement(context)
                val getTokenFuture = tokenManagement.getToken(activeAccount, TokenKeys.getAccessTokenKeyForPackage(context.packageName), null, null)
                // The token is read from the result Bundle under "value_key". A timeout or any
                // other failure ends up in the catch below and leaves token null.
                token = getTokenFuture.get(TIMEOUT_IN_MS, TimeUnit.MILLISECONDS).getString("value_key")
            } catch (e : Exception) {
                Logger.error("Error", "Exception while trying to get access token", e)
            }
        }
        return token
    }

    companion object {
        /**
         * 10 * 1000 milliseconds gives a ten-second wait for the token.
         */
        private val TIMEOUT_IN_MS: Long = 10 * 1000L
    }
}
