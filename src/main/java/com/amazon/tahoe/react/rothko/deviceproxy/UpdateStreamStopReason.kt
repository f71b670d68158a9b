package com.amazon.tahoe.react.rothko.deviceproxy

/**
 * The stopReason in an updateStream service response.
 */
enum class UpdateStreamStopReason(val value: String) {
    /**
     * Not able to stream because reached limit with other devices
     */
    concurrencyLimit("CONCURRENCY_LIMIT"),

    /**
     * Not able to stream because of charge failure
     */
    chargeFailure("CHARGE_FAILURE"),

    /**
     * unknown stop reason
     */
    unknown("UNKNOWN")
}
