/*
 * Groups Android telephony network type codes into mobile network generations, each with a short
 * name that DetailedNetworkInfo prints. getClassByTelephonyManager does the mapping and falls back
 * to UNKNOWN when the manager is missing, when the read is refused, or when the code is not
 * listed.
 */
package com.amazon.avod.connectivity;

import android.telephony.TelephonyManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The generation of a mobile (WAN) network, from the telephony network type.
 */
public enum MobileNetworkClass {
    UNKNOWN("Unknown"),
    CLASS_2G("2G"),
    CLASS_3G("3G"),
    CLASS_4G("4G"),
    CLASS_5G("5G");

    private final String mShortName;

    MobileNetworkClass(@Nonnull final String shortName) {
        mShortName = shortName;
    }

    @Nonnull
    public String getShortName() {
        return mShortName;
    }

    /**
     * Reads the current radio type on each call and caches nothing, so the result follows the
     * device as it moves between bearers.
     */
    @Nonnull
    @SuppressWarnings("deprecation")
    public static MobileNetworkClass getClassByTelephonyManager(@Nullable final TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return UNKNOWN;
        }
        final int networkType;
        // getNetworkType can throw SecurityException when the app lacks the phone-state
        // permission. Catching it turns that case into UNKNOWN instead of letting the exception
        // reach the caller.
        try {
            networkType = telephonyManager.getNetworkType();
        } catch (final SecurityException e) {
            return UNKNOWN;
        }
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return CLASS_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return CLASS_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is counted as 4G, alongside LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return CLASS_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return CLASS_5G;
            // Covers NETWORK_TYPE_UNKNOWN and any code not listed above; such a code reports
            // UNKNOWN until a case is added for it.
            default:
                return UNKNOWN;
        }
    }
}
