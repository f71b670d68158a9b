/*
 * Holds the string keys for the global attributes attached to metrics, grouped as client data,
 * account and network connectivity.
 */
package com.amazon.tahoe.react.metrics

/*
 This class is a namespace for the constants used in the GlobalAttributes object.
*/
class GlobalAttributes {
    companion object {
        // Client Data Attributes
        const val OS_VERSION = "os_version"
        const val CLIENT_VERSION = "client_version"
        const val DEVICE_VERSION = "device_version"
        const val DEVICE_SERIAL_NUMBER = "device_serial_number"
        const val DEVICE_LOCALE = "device_locale"
        const val DEVICE_ORIENTATION = "device_orientation"
        const val EVENT_UUID = "event_uuid"
        const val EVENT_TIME_UTC = "event_time_utc"
        const val EVENT_TIME_LOCAL = "event_time_local"
        const val GUIDED_ACCESS_ENABLED = "guided_access_enabled"
        const val ENCRYPTED_DEVICE_TYPE = "encrypted_device_type"
        const val DEBUG_MODE = "debug_mode"
        const val CUSTOMER_AGE = "customer_age"
        /**
         * This is also the store key for the child count, which is reported as -1 when nothing is
         * stored.
         */
        const val NUMBER_OF_CHILDREN = "number_of_children"
        /**
         * Read from the attribute store; when unset, the provider fills in the US marketplace id,
         * while a missing country of residence is left out.
         */
        const val MARKETPLACE_ID = "marketplace_id"
        const val COUNTRY_OF_RESIDENCE = "country_of_residence"

        // Account Attributes
        const val ENCRYPTED_CUSTOMER_ID = "encrypted_customer_id"
        const val PRIMARY_DIRECTED_ID = "primary_directed_id"

        // Network Connectivity Attributes
        const val CONNECTED_TO_NETWORK = "connected_to_network"
        /**
         * Reported as "false", together with the other network keys, when there is no active
         * network.
         */
        const val CONNECTED_TO_WIFI = "connected_to_wifi"
        const val CONNECTED_TO_WWAN = "connected_to_wwan"
    }
}
