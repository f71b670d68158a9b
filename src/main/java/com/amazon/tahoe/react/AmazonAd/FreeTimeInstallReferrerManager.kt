/*
 * Fetches the app's install referrer string once and hands it to the application's ad manager and
 * ad registration. init() builds an InstallReferrerClient and starts an asynchronous connection,
 * and the result arrives later in the listener callback. On OK the callback reads the referrer; on
 * unsupported or unavailable service it logs a warning, and in each of these three cases it ends
 * the connection. referrerClient is lateinit, so it must not be read before init() has run.
 */
package com.amazon.tahoe.react.AmazonAd

import android.content.Context

import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.log.Logger
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

class FreeTimeInstallReferrerManager(private val context: Context) {

    companion object {
        const val TAG = "FreeTimeInstallReferrerManager"
    }

    /**
     * Assigned in init() before startConnection, because the callback reads this same field when
     * the setup result arrives.
     */
    lateinit var referrerClient: InstallReferrerClient

    fun init() {
        referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {

                        val response: ReferrerDetails
                        // installReferrer is read only after an OK setup response, and the
                        // connection is ended once the referrer has been recorded.
                        response = referrerClient.installReferrer
                        val referrer: String = response.installReferrer
                        (context.applicationContext as FreeTimeApplication).amazonAdManager.setReferrer(referrer)
                        (context.applicationContext as FreeTimeApplication).freetimeAdRegistration.recordReferrer(referrer)
                        Logger.info(TAG, "ReferrerRetrieved:$referrer")
                        referrerClient.endConnection()
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Logger.warn(TAG, "Install referrer feature not supported")
                        referrerClient.endConnection()
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Logger.warn(TAG, "Install referrer service unavailable")
                        referrerClient.endConnection()
                    }
                }
            }

            // Nothing reconnects here, so a disconnect before an OK setup result leaves the
            // referrer unrecorded.
            override fun onInstallReferrerServiceDisconnected() {
                Logger.error(TAG, "InstallReferrerClient service is disconnected")
            }
        })

    }
}
