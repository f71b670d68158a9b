/*
 * Builds a full web address for a named help or account page. It looks up the path by name, swaps
 * in a DE-specific path when the marketplace is DE and one exists, then puts the marketplace's
 * host in front. Unknown names give the blank page, and unknown or null marketplaces fall back to
 * the US host.
 */
package com.amazon.tahoe.react.webview

import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.utils.Pfm

/**
 * Utility to manage Amazon endpoints per PFM.
 */
object UrlPfmManager {
    /**
     * getUrlFromName returns this when the name has no entry in NAME_URL_MAP.
     */
    val BLANK_URL = "about:blank"

    private val TAG = "UrlPfmManager"
    private val DEFAULT_PFM_ENDPOINT = "https://www.amazon.com"

    private val PFM_URL_MAP = hashMapOf(
            Pfm.US to DEFAULT_PFM_ENDPOINT,
            Pfm.UK to "https://www.amazon.co.uk",
            Pfm.DE to "https://www.amazon.de")

    private val NAME_URL_MAP = hashMapOf(
            "conditionsOfUse" to "/gp/help/customer/display.html?nodeId=201909000",
            "privacyNotice" to "/gp/help/customer/display.html?nodeId=201909010",
            "notesAboutCookie" to "/gp/help/customer/display.html/?nodeId=201890250",
            "interestBasedAdvertising" to "/gp/help/customer/display.html/?nodeId=201909150",
            "subscriptionConditionsOfUse" to "/gp/help/customer/display.html?nodeId=508088",
            "subscriptionTermsAndConditions" to "/gp/help/customer/display.html?nodeId=201222340",
            "subscriptionCustomerService" to "/gp/help/customer/display.html?ie=UTF8&nodeId=201945430",
            "subscriptionMembershipAndSubscription" to "/hz5/yourmembershipsandsubscriptions",
            "subscriptionParentDashboard" to "/parentdashboard/subscription/manage-subscription",
            "manageSubscription" to "/ftu/device/beneficiary_update_responsive",
            "oneClick" to "/gp/mobile/a4k/payment_portal_widget_v2",
            "aiv" to "/gp/mobile/a4k/aiv_container?"
    )

    /**
     * Read only when pfm is DE, and only for names also in NAME_URL_MAP, since an unknown name
     * returns before this map is checked.
     */
    private val DE_PFM_URL_MAP = hashMapOf("subscriptionConditionsOfUse" to "/gp/help/customer/display.html?nodeId=505048")

    // Maps the name of an endpoint to the current urls depending upon PFM
    fun getUrlFromName(name: String, pfm: Pfm?): String {
        val urlEnding: String = NAME_URL_MAP[name] ?: run {
            Logger.error(TAG, "$name endpoint was not found")
            // This return exits getUrlFromName itself, not just the run block, so no prefix or
            // override is added.
            return BLANK_URL
        }

        // If in DE market and the override exists, use override URL
        val overrideUrlEnding = if (pfm == Pfm.DE && DE_PFM_URL_MAP.containsKey(name)) {
            DE_PFM_URL_MAP[name] ?: urlEnding
        } else {
            urlEnding
        }

        val urlPrefix = PFM_URL_MAP[pfm] ?: run {
            Logger.warn(TAG, "$pfm endpoint was not found, defaulting to $DEFAULT_PFM_ENDPOINT")
            DEFAULT_PFM_ENDPOINT
        }

        // For example, subscriptionConditionsOfUse with Pfm.DE gives the DE host plus the
        // nodeId=505048 path, while Pfm.UK gives the UK host plus the nodeId=508088 path.
        return urlPrefix + overrideUrlEnding
    }
}
