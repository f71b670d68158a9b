/*
 * Configures the AmazonOOAdRegistration SDK with this app's name, key and marketplace, registers
 * the app and initializes MAPInit; the identification and referrer calls pass straight to the SDK.
 */
package com.amazon.tahoe.react.AmazonAd

import android.content.Context
import com.amazon.device.ads.AmazonOOAdRegistration
import com.amazon.identity.auth.device.api.MAPInit
import com.amazon.tahoe.react.utils.Pfm

class AmazonAdRegistrationManager(private val context: Context){
    companion object {
        private const val APP_NAME = "freetime-v2"
        private const val APP_KEY = "YOUR_AMAZON_APP_KEY"
    }

    fun register(){
        AmazonOOAdRegistration.enableLogging(false)
        AmazonOOAdRegistration.setAppName(APP_NAME)
        AmazonOOAdRegistration.setAppKey(APP_KEY)
        // The marketplace is the name of whatever Pfm.peek() returns; a null result passes null to
        // the SDK.
        AmazonOOAdRegistration.setAppDefinedMarketplace(Pfm.peek()?.name)
        AmazonOOAdRegistration.registerApp(context)
        MAPInit.getInstance(context).initialize()
    }

    fun identifyAmazonUserUsingMAP(){
        AmazonOOAdRegistration.identifyAmazonUserUsingMAP()
    }

    fun setReferrer(referrer: String) = AmazonOOAdRegistration.setReferrer(referrer)
}
