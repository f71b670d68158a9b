/*
 * Handles install-referrer broadcasts by passing the referrer extra to the application's
 * freetimeAdRegistration object.
 */
package com.amazon.tahoe.react.AmazonAd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.amazon.tahoe.react.application.FreeTimeApplication

class FreeTimeReferrerBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Other actions and a null intent are ignored.
        if(INTENT_NAME == intent?.action) {
            // The extra may be null; it is passed on as it is.
            val referrer = intent?.getStringExtra(REFERRER_KEY)
            val freetimeAdRegistration = (context.applicationContext as FreeTimeApplication).freetimeAdRegistration
            freetimeAdRegistration.recordReferrer(referrer)
        }
    }

    companion object {
        const val INTENT_NAME = "com.android.vending.INSTALL_REFERRER"
        const val REFERRER_KEY = "referrer"
    }
}
