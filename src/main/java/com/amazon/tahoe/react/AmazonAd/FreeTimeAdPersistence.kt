/*
 * Keeps the last cached AAID and the last metrics record time, in seconds, in a private
 * SharedPreferences file; FreeTimeAdRegistrationManager reads and writes both.
 */
package com.amazon.tahoe.react.AmazonAd

import android.content.Context
import android.content.SharedPreferences

class FreeTimeAdPersistence(private val context: Context) {
    companion object {
        private const val SHARED_PREFERENCE_NAME = "northstar-aaid"
        private const val AAID_KEY = "aaid"
        private const val LAST_RECORD_TIME = "lastRecordTime"
    }

    fun getLastRecordTimeInSeconds(): Long{
        // Returns 0 when no time has been stored, so the first repeat check sees a gap larger than
        // a day.
        return getPreferences().getLong(LAST_RECORD_TIME, 0)

    }

    fun updateLastRecordTimeInSeconds(recordTime: Long){
        with(getPreferences().edit()){
            putLong(LAST_RECORD_TIME, recordTime)
            // apply() writes to disk in the background, but later reads through SharedPreferences
            // see the new value at once.
            apply()
        }
    }

    fun getCachedAaid(): String? {
        // Null means no AAID has been cached yet.
        return getPreferences().getString(AAID_KEY, null)
    }

    fun cacheAaid(aaid: String){
        with(getPreferences().edit()){
            putString(AAID_KEY, aaid)
            apply()
        }
    }

    fun getPreferences(): SharedPreferences {
        return context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
    }
}
