/*
 * Tracks the device's active network as a DetailedNetworkInfo and passes changes on to registered
 * listeners. initialize binds the application context, takes a first reading and registers a
 * receiver for the connectivity broadcast; only the first call does this. Each broadcast calls
 * updateNetworkInfo, which reads the network again and, only when the new snapshot is unequal to
 * the old, hands both to each listener. Most getters answer from the cached volatile snapshot,
 * while getNetworkInfoSync queries ConnectivityManager directly.
 */
package com.amazon.avod.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Knows the device's current network (from ConnectivityManager) and tells registered listeners
 * when it changes (on each connectivity broadcast). Until initialize is called the device counts
 * as having no connection.
 */
@SuppressWarnings("deprecation")
public class NetworkConnectionManager {
    /**
     * The starting value and the fallback: reads made before initialize, or made with no active
     * network, return this same instance.
     */
    private static final DetailedNetworkInfo NO_CONNECTION = new DetailedNetworkInfo(NetworkType.NO_CONNECTION,
            NetworkInfo.State.DISCONNECTED, MobileNetworkClass.UNKNOWN);

    /**
     * CopyOnWriteArraySet lets listeners register or unregister while a notification loop is
     * iterating, without ConcurrentModificationException. A listener added twice is held once.
     */
    private final CopyOnWriteArraySet<ConnectivityChangeListener> mListeners = new CopyOnWriteArraySet<>();
    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    /**
     * Volatile, so threads calling the getters see the snapshot written on the broadcast thread
     * without taking a lock.
     */
    private volatile DetailedNetworkInfo mNetworkInfo = NO_CONNECTION;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization guarantees a single instance even when first calls arrive together.
     */
    private static final class SingletonHolder {
        private static final NetworkConnectionManager INSTANCE = new NetworkConnectionManager();
    }

    @Nonnull
    public static NetworkConnectionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Package-private, so code outside the package goes through getInstance.
     */
    NetworkConnectionManager() {
    }

    public synchronized void initialize(@Nonnull final Context context) {
        // Later calls return early and keep the first context, so only one receiver is ever
        // registered.
        if (mContext != null) {
            return;
        }
        // Keeps the application context rather than the caller's, so the stored reference and the
        // receiver are not tied to any one activity.
        mContext = Preconditions.checkNotNull(context, "context").getApplicationContext();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read before the receiver is registered, so the getters hold a real value from here on.
        // Listeners are not told about this first reading.
        mNetworkInfo = readNetworkInfo();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context receiverContext, final Intent intent) {
                // Runs on the main thread, since the receiver is registered without a handler, so
                // listener calls below also run there.
                updateNetworkInfo();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Re-reads the network and tells the listeners if it changed. */
    void updateNetworkInfo() {
        final DetailedNetworkInfo previous = mNetworkInfo;
        final DetailedNetworkInfo current = readNetworkInfo();
        mNetworkInfo = current;
        // Listeners hear only real changes. For example, WIFI/CONNECTED followed by WIFI/CONNECTED
        // is silent, while WIFI/CONNECTED followed by NO_CONNECTION/DISCONNECTED notifies with
        // both snapshots.
        if (!current.equals(previous)) {
            DLog.logf("Network changed from %s to %s", previous, current);
            for (final ConnectivityChangeListener listener : mListeners) {
                // Runs synchronously, one listener after another, so a slow listener delays those
                // after it.
                listener.onConnectionChange(previous, current);
            }
        }
    }

    @Nonnull
    private DetailedNetworkInfo readNetworkInfo() {
        // Null before initialize, or when the system service lookup gave null; both cases count as
        // no connection.
        if (mConnectivityManager == null) {
            return NO_CONNECTION;
        }
        final NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // Android returns null when there is no active network, rather than returning a
        // disconnected info.
        if (info == null) {
            return NO_CONNECTION;
        }
        final NetworkType type;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                type = NetworkType.WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                type = NetworkType.WAN;
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                type = NetworkType.ETHERNET;
                break;
            // Any other transport, such as Bluetooth or VPN, becomes OTHER.
            default:
                type = NetworkType.OTHER;
        }
        // Telephony is queried only on WAN; every other type uses UNKNOWN, so a Wi-Fi snapshot
        // does not change just because the cell radio did.
        final MobileNetworkClass mobileClass = type == NetworkType.WAN
                ? MobileNetworkClass.getClassByTelephonyManager((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE))
                : MobileNetworkClass.UNKNOWN;
        return new DetailedNetworkInfo(type, info.getState(), mobileClass);
    }

    /** The network as last seen by a connectivity broadcast. */
    @Nonnull
    public DetailedNetworkInfo getNetworkInfo() {
        return mNetworkInfo;
    }

    /** The network read now, not waiting for the next broadcast. */
    @Nonnull
    public DetailedNetworkInfo getNetworkInfoSync() {
        // Neither updates the cached snapshot nor notifies listeners, so it can disagree with
        // getNetworkInfo until the next broadcast.
        return readNetworkInfo();
    }

    /** The type of the network as last seen by a connectivity broadcast. */
    @Nonnull
    public NetworkType getNetworkType() {
        return mNetworkInfo.getNetworkType();
    }

    public boolean hasDataConnection() {
        return mNetworkInfo.hasFullNetworkAccess();
    }

    public boolean hasWANConnection() {
        // Requires the CONNECTED state, so a WAN link that is still connecting gives false.
        return hasDataConnection() && mNetworkInfo.getNetworkType() == NetworkType.WAN;
    }

    public boolean hasWifiConnection() {
        return hasDataConnection() && mNetworkInfo.getNetworkType() == NetworkType.WIFI;
    }

    /** Whether the device has mobile (telephony) hardware. */
    public boolean canDeviceSupportWAN() {
        // False before initialize, since there is no context to ask.
        return mContext != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** Wi-Fi signal level from 0 to 4, or -1 when not on Wi-Fi. */
    public int getSignalStrength() {
        if (mContext == null || mNetworkInfo.getNetworkType() != NetworkType.WIFI) {
            return -1;
        }
        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // A missing WifiManager or missing connection info also gives -1, the same value as not
        // being on Wi-Fi.
        return wifiInfo == null ? -1 : WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
    }

    /** The network type's name, e.g. WIFI. */
    @Nonnull
    public String getConnectionType() {
        return mNetworkInfo.getNetworkType().name();
    }

    public void registerListener(@Nonnull final ConnectivityChangeListener listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    public void unregisterListener(@Nullable final ConnectivityChangeListener listener) {
        // Removing a listener that is not registered, or null, leaves the set unchanged.
        mListeners.remove(listener);
    }

    /** Logs the DNS servers of the active network. */
    public void logDnsServerInfo() {
        if (mConnectivityManager == null) {
            return;
        }
        // Looks up the active network directly rather than using the cached snapshot, so the log
        // reflects the moment of the call.
        final LinkProperties linkProperties = mConnectivityManager.getLinkProperties(mConnectivityManager.getActiveNetwork());
        if (linkProperties == null) {
            DLog.logf("DNS servers: no active network");
            return;
        }
        // Logs one line per server; an empty server list logs nothing.
        for (final InetAddress dnsServer : linkProperties.getDnsServers()) {
            DLog.logf("DNS server: %s", dnsServer.getHostAddress());
        }
    }
}
