/*
 * Turns the device's active connection into a text key and loads or saves bandwidth history under
 * that key through NetworkHistoryPersistence. Both getCurrentNetworkHistory and setNetworkInfo
 * first call getCurrentNetworkName, which reads the Android system services held in the final
 * fields. When no key results, loading returns null and saving is skipped with a warning. Ethernet
 * maps to one fixed key, wifi to SSID#BSSID, and the mobile types to class short name#operator
 * name.
 */
package com.amazon.avod.media.framework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.amazon.avod.connectivity.MobileNetworkClass;
import com.amazon.avod.util.DLog;
import com.google.common.base.Strings;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages the network histories across multiple connections (Wifi, Ethernet, Mobile networks).
 *
 * This class is not thread safe.
 */
@Singleton
public class MultiNetworkHistoryManager implements NetworkHistoryManager {

    /**
     * Every Ethernet connection yields this same key, so all wired networks share a single stored
     * history.
     */
    private static final String ETHERNET_NAME = "ethernet";
    /**
     * Compared against NetworkInfo.getType() to recognise Ethernet before the wifi and mobile
     * checks.
     */
    private static final int TYPE_ETHERNET = 9;

    private final NetworkHistoryPersistence mPersistence;
    private final ConnectivityManager mConnectivityManager;
    private final WifiManager mWifiManager;
    private final TelephonyManager mTelephonyManager;

    /**
     * Initializes an instance of the NetworkHistoryManager with the supplied context
     */
    @Inject
    public MultiNetworkHistoryManager(final Context context) {
        this(new NetworkHistoryPersistence(context),
             (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
             (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE),
             (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Takes its collaborators directly, so callers can supply their own persistence and managers;
     * getCurrentNetworkName tolerates null connectivity and wifi managers.
     */
    MultiNetworkHistoryManager(final NetworkHistoryPersistence persistence,
                               final ConnectivityManager connectivityManager,
                               final WifiManager wifiManager,
                               final TelephonyManager telephonyManager) {
        mPersistence = persistence;
        mConnectivityManager = connectivityManager;
        mWifiManager = wifiManager;
        mTelephonyManager = telephonyManager;
    }

    @Override
    public NetworkHistory getCurrentNetworkHistory() {
        final String currentNetworkName = getCurrentNetworkName();
        // Unlike setNetworkInfo, an empty name still passes this check and is looked up.
        if (currentNetworkName != null) {
            return mPersistence.getNetworkHistory(currentNetworkName);
        } else {
            DLog.logf("There is currently no active network, so NetworkHistory cannot be loaded.");
            return null;
        }
    }

    @Override
    public void setNetworkInfo(final int bandwidth,
                               @Nullable final ByteBuffer heuristicsState,
                               final long heuristicBandwidth,
                               final long heuristicBandwidthStdev) {
        final String currentNetworkName = getCurrentNetworkName();
        // Null and empty names are both rejected, so no history is ever stored under an empty key.
        if (!Strings.isNullOrEmpty(currentNetworkName)) {
            // The entry is keyed by the current network name, so storing it replaces history for
            // the same network; heuristicsState may be null.
            final NetworkHistory entry = new NetworkHistory(
                    currentNetworkName,
                    bandwidth,
                    heuristicsState,
                    heuristicBandwidth,
                    heuristicBandwidthStdev);
            mPersistence.putNetworkHistory(entry);
        } else {
            DLog.warnf("There is currently no active network, so NetworkHistory can not be saved.");
        }
    }

    /**
     * @return Network identifier based on the current network connection, may be null if there is
     *         no active network.
     */
    @Override
    public String getCurrentNetworkName() {
        String currentNetworkName = null;
        if (mConnectivityManager != null) {
            final NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                final int networkType = activeNetwork.getType();
                if (networkType == TYPE_ETHERNET) {
                    currentNetworkName = ETHERNET_NAME;
                } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                    // Only count the connectivity as wifi if the WifiManager exists
                    if (mWifiManager != null) {
                        // If the connection info is null, the name stays null even though the
                        // active type is wifi.
                        final WifiInfo connectedWifi = mWifiManager.getConnectionInfo();
                        if (connectedWifi != null) {
                            // Including the BSSID gives access points that share an SSID separate
                            // keys, e.g. SSID Home and BSSID B give "Home#B".
                            currentNetworkName =
                                    String.format("%s#%s", connectedWifi.getSSID(), connectedWifi.getBSSID());
                        }
                    }
                } else if (networkType == ConnectivityManager.TYPE_MOBILE
                        || networkType == ConnectivityManager.TYPE_MOBILE_DUN
                        || networkType == ConnectivityManager.TYPE_MOBILE_HIPRI
                        || networkType == ConnectivityManager.TYPE_MOBILE_MMS
                        || networkType == ConnectivityManager.TYPE_MOBILE_SUPL) {
                    // A class short name C and operator name O give the key "C#O"; any type not
                    // matched above leaves the name null.
                    final String networkClass = MobileNetworkClass.getClassByTelephonyManager(mTelephonyManager).getShortName();
                    currentNetworkName = String.format("%s#%s", networkClass, mTelephonyManager.getNetworkOperatorName());
                }
            }
        }
        // Null here means no connectivity manager, no active network, an unmatched type, or
        // missing wifi manager or wifi info.
        return currentNetworkName;
    }
}
