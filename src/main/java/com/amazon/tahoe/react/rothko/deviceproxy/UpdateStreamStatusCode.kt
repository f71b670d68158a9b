package com.amazon.tahoe.react.rothko.deviceproxy

/**
 * The statusCode in an updateStream service response.
 */
enum class UpdateStreamStatusCode(val value: String) {
    /**
     * update stream succeeded
     */
    success("SUCCESS"),

    /**
     * update stream failed
     */
    error("ERROR"),

    /**
     * unknown status code
     */
    unknown("UNKNOWN")
}
