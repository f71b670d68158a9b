package com.amazon.video.sdk

/**
 * AuthContext contains request headers.
 */
interface AuthContext {
    /**
     * Header names are map keys, so each name carries exactly one value.
     */
    val headers: Map<String, String>
}
