/*
 * Fetches the ATZ access token for the primary account through TokenManagement and reports each
 * change of the token to one listener. Both fetch methods start the same request. Its callback
 * stores the result in cachedAtzToken, whose observer calls the listener only when the value
 * differs from the previous one. fetchAtzToken returns at once. fetchAtzTokenOnCurrentThread
 * blocks until the timeout and throws if it is called on the main thread.
 */
package com.amazon.tahoe.react.kinesis.cognito

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.amazon.identity.auth.device.api.Callback
import com.amazon.identity.auth.device.api.MAPFuture
import com.amazon.identity.auth.device.api.TokenManagement
import com.amazon.tahoe.react.auth.AmazonAccountQuery
import com.amazon.tahoe.react.debugpanel.DebugPanelManager
import com.amazon.tahoe.react.log.Logger
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

/**
 * An FreeTime wrapper around [TokenManagement].
 */
class FreeTimeAtzTokenManager (
    context: Context,
    private val amazonAccountQuery: AmazonAccountQuery,
    private val debugPanelManager: DebugPanelManager,
    private val tokenManager: TokenManagement = TokenManagement(context)) {

    companion object {
        const val TAG = "FreeTimeAtzTokenManager"

        /**
         * Ten seconds, the wait limit for the blocking fetch.
         */
        private var TIMEOUT_IN_MS = 10000L
    }

    var tokenListener: AtzTokenUpdateListener? = null

    /**
     * Example: null then "a" notifies with "a"; a second "a" notifies nothing; "a" then null
     * notifies with null.
     */
    private var cachedAtzToken: String? by Delegates.observable(null as String?) { _, old, new ->
        if (old != new) {
            tokenListener?.atzTokenUpdated(new)
        }
    }


    // must be called in background thread
    fun fetchAtzTokenOnCurrentThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger.error(TAG, "fetchAtzTokenOnCurrentThread() should not be called on the main thread")
            throw Exception("fetchAtzTokenOnCurrentThread() should not be called on the main thread")
        } else {
            // The returned bundle is discarded; the token is taken from the callback instead.
            fetchAtzTokenInternal().get(TIMEOUT_IN_MS, TimeUnit.MILLISECONDS)
        }
    }

    fun fetchAtzToken() {
        fetchAtzTokenInternal()
    }

    /**
     * Requests the ATZ access token for the primary account; the result is delivered through [getCallback].
     */
    private fun fetchAtzTokenInternal(): MAPFuture<Bundle> {
        // With the debug switch on, the listener hears null even if the token was already null,
        // because this direct call skips the change check; the request is still made afterwards.
        if (debugPanelManager.shouldFailToGetATZTokenSwitch) {
            cachedAtzToken = null
            tokenListener?.atzTokenUpdated(null)
        }
        val account = amazonAccountQuery.primaryAccount
        val optionBundle = Bundle()
        optionBundle.putString("client-id", "amzn1.application-oa2-client.YOUR_CLIENT_ID")
        return tokenManager.getToken(account, "com.amazon.dcp.sso.token.oauth.atz.access_token",
                optionBundle, getCallback())
    }

    private fun getCallback(): Callback {
        return object : Callback {
            override fun onSuccess(result: Bundle?) {
                cachedAtzToken = result?.getString("value_key")
            }

            override fun onError(result: Bundle?) {
                // Errors are logged only when a primary account exists, and cachedAtzToken keeps
                // its last value.
                if (amazonAccountQuery.primaryAccount != null) {
                    val errorCode = result?.getInt("com.amazon.dcp.sso.ErrorCode")
                    val errorMsg = result?.getString("com.amazon.dcp.sso.ErrorMessage")
                    Logger.error(TAG, "Fail to get ATZ token with error code $errorCode. Error message $errorMsg")
                }
            }
        }
    }
}
