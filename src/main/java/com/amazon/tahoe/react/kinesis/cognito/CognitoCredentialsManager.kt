/*
 * Creates Cognito caching credential providers from identity pool ids looked up by region, and
 * keeps the latest authenticated provider so that token updates reach it. At construction it
 * registers itself as the token listener of its FreeTimeAtzTokenManager. Requesting an
 * authenticated provider starts an ATZ token fetch. When the token changes, atzTokenUpdated sets
 * the token as that provider's login and refreshes its credentials.
 */
package com.amazon.tahoe.react.kinesis.cognito

import android.content.Context
import com.amazon.tahoe.react.auth.AmazonAccountQuery
import com.amazon.tahoe.react.debugpanel.DebugPanelManager
import com.amazon.tahoe.react.kinesis.AWSConfigConstants
import com.amazon.tahoe.react.log.Logger
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Regions

/**
 * Manages the [CognitoCachingCredentialsProvider] based on different regions.
 */
class CognitoCredentialsManager(
    private val context: Context,
    amazonAccountQuery: AmazonAccountQuery,
    debugPanelManager: DebugPanelManager,
    private val atzTokenManager: FreeTimeAtzTokenManager =
        FreeTimeAtzTokenManager(context, amazonAccountQuery, debugPanelManager)) : AtzTokenUpdateListener {
    companion object {
        const val TAG = "CognitoCredentialsManager"
    }

    /**
     * Holds only the most recent provider returned by getAuthenticatedCredentialProvider; earlier
     * providers no longer receive token updates.
     */
    private var authCredentialProvider: CognitoCachingCredentialsProvider? = null

    /**
     * The latest ATZ token received, or null before the first one.
     */
    var token: String? = null
        private set

    init {
        atzTokenManager.tokenListener = this
    }

    fun getUnauthenticatedCredentialProvider(region: Regions): AWSCredentialsProvider {
        Logger.debug(TAG, "getCredentialProvider for identityPoolId " +
                "${AWSConfigConstants.US_UNAUTH_IDENTITY_POOL_ID} in $region")
        return CognitoCachingCredentialsProvider(context, AWSConfigConstants.US_UNAUTH_IDENTITY_POOL_ID, region)
    }

    fun getAuthenticatedCredentialProvider(region: Regions): AWSCredentialsProvider? {
        // A region missing from the map yields null; this is logged, and the provider is still
        // built with that value.
        val authIdentityPoolId = AWSConfigConstants.REGION_AUTH_IDENTITY_POOL_ID_MAP[region]

        if (authIdentityPoolId == null) {
            Logger.error(TAG, "Cannot find authIdentityPoolId for $region")
        }

        Logger.debug(TAG, "getCredentialProvider for identityPoolId " +
                "$authIdentityPoolId in $region")

        // Stored before the fetch starts so that the token callback can find this provider.
        authCredentialProvider = CognitoCachingCredentialsProvider(context, authIdentityPoolId, region)
        atzTokenManager.fetchAtzToken()
        return authCredentialProvider
    }

    // must be called in background thread
    fun fetchAtzTokenOnCurrentThread() {
        atzTokenManager.fetchAtzTokenOnCurrentThread()
    }

    /**
     * Clears only the authenticated provider's cached credentials; does nothing before one has
     * been created.
     */
    fun clear() {
        authCredentialProvider?.clear()
    }

    override fun atzTokenUpdated(newToken: String?) {
        token = newToken
        authCredentialProvider?.let { provider ->
            provider.setLogins(hashMapOf("www.amazon.com" to newToken))
            provider.refresh()
        }
    }
}
