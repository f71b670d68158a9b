/*
 * Maps a Pfm value to the MAP sign-in domain and assoc handle strings. A null Pfm, or one missing
 * from the maps, falls back to the US values. The page id is a single fixed value.
 */
package com.amazon.tahoe.react.auth

import com.amazon.tahoe.react.utils.Pfm

/**
 * AuthPortalOptionsProvider class provides Auth Options for multiple countries
 */
object AuthPortalOptionsProvider {

    /**
     * @return Default host domain for MAP.
     */
    fun getMAPDomainOption(pfm: Pfm?): String {
        // Pfm.DE returns its own entry, while null matches no key and returns DOMAIN_DEFAULT,
        // which equals the Pfm.US entry.
        return DOMAIN[pfm] ?: DOMAIN_DEFAULT
    }

    /**
     * @return Default value of assoc_handler for MAP.
     */
    fun getAssocHandlerOption(pfm: Pfm?): String {
        return ASSOC_HANDLER[pfm] ?: ASSOC_HANDLER_DEFAULT
    }

    fun getPageIdOption(): String {
        return PAGE_ID_DEFAULT
    }


    /**
     * Both maps hold the same five Pfm keys. A Pfm value missing from either map silently gets the
     * US default, so any new Pfm must be added to both.
     */
    private val ASSOC_HANDLER = mapOf(
        Pfm.US to "amzn_freetime_android_us",
        Pfm.UK to "amzn_freetime_android_uk",
        Pfm.DE to "amzn_freetime_android_de",
        Pfm.CA to "amzn_freetime_android_ca",
        Pfm.JP to "amzn_freetime_android_jp"
    )
    private const val ASSOC_HANDLER_DEFAULT = "amzn_freetime_android_us"

    private val DOMAIN = mapOf(
        Pfm.US to ".amazon.com",
        Pfm.UK to ".amazon.co.uk",
        Pfm.DE to ".amazon.de",
        Pfm.CA to ".amazon.ca",
        Pfm.JP to ".amazon.co.jp"
    )
    private const val DOMAIN_DEFAULT = ".amazon.com"

    private const val PAGE_ID_DEFAULT = "amzn_device_common_light"

    /* MAP options available */
    const val OPTION_ASSOC_HANDLER = "openid.assoc_handle"
    const val OPTION_PAGE_ID = "pageId"
}
