package com.amazon.tahoe.react.webview

/**
 * Represents amazon stages like prod and preprod.
 */
enum class Stage constructor(val retailSubDomain: String, val primeVideoSubDomain: String) {
    /**
     * PROD uses www for both subdomains; only PREPROD differs.
     */
    PREPROD("pre-prod", "preprod"),
    PROD("www", "www");

    val isPreProd: Boolean
        get() = this == PREPROD
}
