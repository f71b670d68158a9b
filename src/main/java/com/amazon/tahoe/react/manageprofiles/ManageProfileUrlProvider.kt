/*
 * Picks the manage-profiles web address for the key returned by Pfm.peek() and logs the chosen
 * address before returning it.
 */
package com.amazon.tahoe.react.manageprofiles

import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.utils.Pfm

class ManageProfileUrlProvider {
    fun getUrl(): String {
        // A key with no entry in the map falls back to DEFAULT_URL, which is also the US entry, so
        // those two cases give the same address.
        val url = MANAGE_PROFILE_ENDPOINTS[Pfm.peek()] ?: DEFAULT_URL
        Logger.info(TAG, "Providing $url")
        return url
    }

    companion object {
        const val TAG = "ManageYourProfileUrlProvider"
        const val DEFAULT_URL = "https://amazon.com/manage-your-profiles"
        val MANAGE_PROFILE_ENDPOINTS = mapOf(
                Pfm.US to DEFAULT_URL,
                Pfm.UK to "https://amazon.co.uk/manage-your-profiles",
                Pfm.DE to "https://amazon.de/manage-your-profiles",
                Pfm.CA to "https://amazon.ca/manage-your-profiles",
                Pfm.JP to "https://amazon.co.jp/manage-your-profiles")
    }
}
