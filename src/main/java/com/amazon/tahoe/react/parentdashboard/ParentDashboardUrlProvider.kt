/*
 * Builds the parent dashboard web address from a feature params bundle. It picks a page from the
 * setting detail ("home" by default, or "contentLanguage"), prefixes the endpoint mapped to the
 * current Pfm value, and appends a page-specific client id and the device locale as query
 * parameters.
 */
package com.amazon.tahoe.react.parentdashboard

import android.os.Bundle
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.utils.Device
import com.amazon.tahoe.react.utils.Pfm

class ParentDashboardUrlProvider(private val device: Device) {

    companion object {
        const val TAG = "ParentDashboardUrlProvider"

        val PROD_ENDPOINTS: Map<Pfm, String> = mapOf(
                Pfm.US to "https://parents.amazon.com",
                Pfm.UK to "https://parents.amazon.co.uk",
                Pfm.DE to "https://eltern.amazon.de")

        const val LANGUAGE_PREFS_PATH = "settings/language-preferences"

        const val SETTINGS_DETAIL_FEATURE_PARAM = "settingDetail"
        const val CHILD_ID_FEATURE_PARAM = "obfuscatedChildDirectedId"

        const val CLIENT_ID_GENERAL = "ios_general_v1"
        const val CLIENT_ID_LANG_PREF = "ios_langprefs_v1"

        const val ENDPOINT = "https://parents.amazon.com"
    }

    fun getUrl(featureParams: Bundle?): String {

        // A null bundle or a missing key both fall back to the general page.
        val settingDetail = (featureParams?.getString(SETTINGS_DETAIL_FEATURE_PARAM) ?: "home")
        // A missing child id becomes an empty string rather than null.
        val childId = (featureParams?.getString(CHILD_ID_FEATURE_PARAM) ?: "")

        val url = when (settingDetail) {
            "home" -> getGeneralUrl()
            "contentLanguage" -> {
                // An empty child id is only logged. The language URL is still built, with nothing
                // between the path and its trailing slash.
                if (childId.isEmpty()) {
                    Logger.error(TAG, "Missing child obfuscated directedId to open language preference")
                }
                getContentLanguageUrl(childId)
            }
            else -> {
                // Any unrecognised setting detail is logged and served the general page instead of
                // failing.
                Logger.warn(TAG, "Invalid settingDetail " + settingDetail + ", using default home.")
                getGeneralUrl()
            }
        }
        Logger.info(TAG, "Providing " + url)
        return url
    }

    private fun getContentLanguageUrl(childId: String): String {
        return PROD_ENDPOINTS[Pfm.peek()] + "/" + LANGUAGE_PREFS_PATH + "/" + childId +
                "?clientId=" + CLIENT_ID_LANG_PREF +
                "&locale=" + device.locale
    }

    private fun getGeneralUrl(): String {
        return PROD_ENDPOINTS[Pfm.peek()] + "?clientId=" + CLIENT_ID_GENERAL + "&locale=" + device.locale
    }
}
