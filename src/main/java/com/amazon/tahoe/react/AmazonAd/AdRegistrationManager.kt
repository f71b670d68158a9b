/*
 * Forwards registration, user identification and referrer calls to AmazonAdRegistrationManager;
 * register also records the AAID.
 */
package com.amazon.tahoe.react.AmazonAd

class AdRegistrationManager(private val amazonAdRegistrationManager: AmazonAdRegistrationManager, private val freeTimeAdRegistrationManager: FreeTimeAdRegistrationManager) {

    fun register(){
        amazonAdRegistrationManager.register()
        // Runs on a separate thread so register returns without waiting for the AAID lookup and
        // the metrics submission.
        Thread(Runnable { freeTimeAdRegistrationManager.recordAaid() }).start()
    }

    fun identifyAmazonUserUsingMAP(){
        amazonAdRegistrationManager.identifyAmazonUserUsingMAP()
    }

    fun setReferrer(referrer: String) = amazonAdRegistrationManager.setReferrer(referrer)
}
