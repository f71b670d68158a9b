/*
 * Builds the weblab client once and caches it in this instance. A call returns the cached client
 * when one exists. Otherwise it registers all Weblab entries, configures storage and endpoint, and
 * gathers the account, session and marketplace ids, creating the client only if all three are
 * present. When any id is missing, nothing is cached and null is returned, so the next call tries
 * again.
 */
package com.amazon.tahoe.react.weblab

import android.content.Context
import android.os.Build
import com.amazon.tahoe.react.auth.AmazonAccountManager
import com.amazon.tahoe.react.utils.Pfm
import com.amazon.weblab.mobile.IMobileWeblabClient
import com.amazon.weblab.mobile.MobileWeblabClientFactory
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes
import com.amazon.weblab.mobile.settings.MobileWeblabOS
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration
import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint

/**
 * FreeTime's Weblab client provider
 */
class FreeTimeWeblabClientProvider {

    private val appName = "FreeTime"
    private val appVersion = "1.0"
    private var weblabClient: IMobileWeblabClient? = null
    private val sessionIdProvider = WeblabSessionIdProvider()

    fun getWeblabClient(context: Context, accountManager: AmazonAccountManager): IMobileWeblabClient? {
        if (weblabClient != null) {
            return weblabClient
        }

        // weblab attributes
        val clientId = appName + "_" + "Northstar"
        val mobileWeblabClientAttributes = MobileWeblabClientAttributes(
                clientId,
                appName,
                appVersion,
                MobileWeblabOS.ANDROID,
                Build.VERSION.SDK_INT.toString()
        )
        for (weblab in Weblab.values()) {
            // C_DEFAULT is registered as the fallback treatment for each weblab, and the manager
            // reads that value as "keep the saved value".
            mobileWeblabClientAttributes.addWeblab(weblab.weblabId, WeblabTreatment.C_DEFAULT.name)
        }

        // runtime configurations
        val mobileWeblabRuntimeConfiguration = MobileWeblabRuntimeConfiguration(context.getDir("weblab", Context.MODE_PRIVATE).absolutePath)
        mobileWeblabRuntimeConfiguration.endpoint = MobileWeblabServiceEndpoint.PROD
        mobileWeblabRuntimeConfiguration.isUpdateAtInitEnabled = true

        // account
        val directedId = accountManager.primaryAccount
        val sessionId = sessionIdProvider.getSessionId(accountManager)
        // Unlike the manager's refresh, there is no fallback marketplace here: a null current
        // marketplace blocks creation.
        val marketplaceId = Pfm.current()?.id

        // weblab client creation
        if (directedId != null && sessionId != null && (marketplaceId != null)) {

            weblabClient = MobileWeblabClientFactory.createMobileWeblabClient(
                    mobileWeblabClientAttributes,
                    mobileWeblabRuntimeConfiguration,
                    sessionId,
                    marketplaceId,
                    directedId,
                    context)
        }
        return weblabClient
    }
}
