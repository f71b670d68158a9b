package com.amazon.tahoe.react.metrics

import android.net.ConnectivityManager

import com.amazon.tahoe.react.ScreenPinningManager
import com.amazon.tahoe.react.auth.AmazonAccountQuery
import com.amazon.tahoe.react.utils.DateTimeUtils
import com.amazon.tahoe.react.utils.Device
import com.amazon.tahoe.react.utils.Pfm

import java.util.HashMap
import java.util.UUID

/*
 This class is in charge of aggregating common metrics for global attributes.
 @param accountManagerQuery Provides access to the current state of accounts on the system.
 @param device Provides access to properties about the device.
 @param globalAttributesStore A simple store that used to save key-values pairs that should be
   included in global attributes.
*/
class GlobalAttributesProvider(
    private val accountManagerQuery: AmazonAccountQuery,
    private val connectivityManager: ConnectivityManager,
    private val dateTimeUtils: DateTimeUtils,
    private val device: Device,
    private val screenPinningManager: ScreenPinningManager,
    private val globalAttributesStore: GlobalAttributesStore,
    private val uuidProvider: () -> String = { UUID.randomUUID().toString() }
) {
    companion object {
        val CURRENT_ACCOUNT_NOT_FOUND = "CurrentAccountNotFound"
        val PRIMARY_ACCOUNT_NOT_FOUND = "PrimaryAccountNotFound"
        val EVENT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
        val DEFAULT_AGE = "-1"
        val DEFAULT_NUMBER_CHILDREN = "-1"
    }

    /*
     Provides the set of global attributes to be used as metrics tags for all metrics.
    */
    fun getGlobalAttributes(): HashMap<String, String> {
        // Each group writes its own keys. If two groups shared a key, the group merged later would
        // win.
        return HashMap<String, String>().apply {
            putAll(getClientAttributes())
            putAll(getNetworkAttributes())
            putAll(getCustomerAccountAttributes())
            putAll(getEventTimeAttributes())
            putAll(getPfmCorAttributes())
        }
    }

    /*
     Provides the set of account related global attributes as metrics tags.
    */
    private fun getCustomerAccountAttributes(): HashMap<String, String> {
        return HashMap<String, String>().apply {
            val currentAccount = accountManagerQuery.account
            // A missing account is sent as a fixed string rather than left out, so this key is
            // always present.
            put(GlobalAttributes.ENCRYPTED_CUSTOMER_ID, currentAccount ?: CURRENT_ACCOUNT_NOT_FOUND)

            val primaryAccount = accountManagerQuery.primaryAccount
            put(GlobalAttributes.PRIMARY_DIRECTED_ID, primaryAccount ?: PRIMARY_ACCOUNT_NOT_FOUND)
        }
    }

    /*
     Provides the set of client data related global attributes as metrics tags.
    */
    private fun getClientAttributes(): HashMap<String, String> {
        // EVENT_UUID comes from uuidProvider on every call, so each attribute set gets a new id
        // unless a fixed provider is injected.
        return hashMapOf(
            GlobalAttributes.OS_VERSION to device.getOsVersion(),
            GlobalAttributes.CLIENT_VERSION to device.getClientVersion(),
            GlobalAttributes.DEVICE_VERSION to device.getDeviceVersion(),
            GlobalAttributes.DEVICE_SERIAL_NUMBER to device.getDsn(),
            GlobalAttributes.DEVICE_LOCALE to device.getLocale(),
            GlobalAttributes.DEVICE_ORIENTATION to device.getOrientation(),
            GlobalAttributes.EVENT_UUID to uuidProvider(),
            GlobalAttributes.GUIDED_ACCESS_ENABLED to screenPinningManager.isLocked().toString(),
            GlobalAttributes.ENCRYPTED_DEVICE_TYPE to device.getEncryptedDeviceType(),
            GlobalAttributes.DEBUG_MODE to false.toString(),
            GlobalAttributes.CUSTOMER_AGE to getCustomerAge(),
            GlobalAttributes.NUMBER_OF_CHILDREN to getNumberOfChildren()
        )
    }

    /*
     Provides the set of network connectivity related global attributes as metrics tags.
    */
    private fun getNetworkAttributes(): HashMap<String, String> {
        return HashMap<String, String>().apply {
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                // Without an active network all three flags are "false".
                put(GlobalAttributes.CONNECTED_TO_NETWORK, "${networkInfo.isConnected()}")
                put(
                    GlobalAttributes.CONNECTED_TO_WIFI,
                    "${networkInfo.type == ConnectivityManager.TYPE_WIFI}"
                )
                put(
                    GlobalAttributes.CONNECTED_TO_WWAN,
                    "${networkInfo.type == ConnectivityManager.TYPE_MOBILE}"
                )
            } else {
                put(GlobalAttributes.CONNECTED_TO_NETWORK, "false")
                put(GlobalAttributes.CONNECTED_TO_WIFI, "false")
                put(GlobalAttributes.CONNECTED_TO_WWAN, "false")
            }
        }
    }

    /*
     Provides the set of Marketplace ID and Country of Residence related global attributes as
     metric tags.
    */
    private fun getPfmCorAttributes(): HashMap<String, String> {
        return HashMap<String, String>().apply {
            val mappedPfm = globalAttributesStore.getAttributeFor(GlobalAttributes.MARKETPLACE_ID)
            // The marketplace falls back to the US id when nothing is stored. Country of residence
            // is left out entirely when not stored.
            put(GlobalAttributes.MARKETPLACE_ID, mappedPfm ?: "${Pfm.US.getId()}")
            globalAttributesStore.getAttributeFor(GlobalAttributes.COUNTRY_OF_RESIDENCE)?.let {
                cor -> put(GlobalAttributes.COUNTRY_OF_RESIDENCE, cor)
            }
        }
    }

    /*
     Provides the set of event time related global attributes as metrics tags.
    */
    private fun getEventTimeAttributes(): HashMap<String, String> {
        return HashMap<String, String>().apply {
            put( GlobalAttributes.EVENT_TIME_UTC, dateTimeUtils.getUTCDateTimeString())
            put(GlobalAttributes.EVENT_TIME_LOCAL, dateTimeUtils.getLocalDateTimeString())
        }
    }

    /*
     This function gets the customer age associated with the currently logged in account.
     @return the stored age for the current account when it is not the primary account,
     otherwise DEFAULT_AGE.
    */
    private fun getCustomerAge(): String {
        var age = DEFAULT_AGE
        val currentAccount = accountManagerQuery.account
        val primaryAccount = accountManagerQuery.primaryAccount

        /* The age is only reported when the current account differs from the primary account. */
        if (!(primaryAccount == currentAccount || currentAccount == null)) {
            age = globalAttributesStore.getAttributeFor("${currentAccount}_age") ?: DEFAULT_AGE
        }

        return age
    }

    /*
     This function gets the number of children associated with the currently logged in account.
     @return the stored number of children, or DEFAULT_NUMBER_CHILDREN if none is stored.
    */
    private fun getNumberOfChildren(): String {
        // Read from one store key, not per account, so every account reports the same value.
        return globalAttributesStore.getAttributeFor(GlobalAttributes.NUMBER_OF_CHILDREN) ?:
            DEFAULT_NUMBER_CHILDREN
    }
}
