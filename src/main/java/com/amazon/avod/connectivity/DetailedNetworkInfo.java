/*
 * Holds a network snapshot that cannot change after construction and is compared by value. The
 * constructor rejects null for any of its three parts. Two predicates classify the level of
 * access. equals and hashCode cover all three fields, so a change in any one of them makes it a
 * different network.
 */
package com.amazon.avod.connectivity;

import android.net.NetworkInfo;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A snapshot of the device's network: its type, Android's connection state, and the mobile network
 * class when on WAN.
 */
public class DetailedNetworkInfo {
    private final NetworkType mNetworkType;
    private final NetworkInfo.State mNetworkState;
    private final MobileNetworkClass mMobileNetworkClass;

    public DetailedNetworkInfo(@Nonnull final NetworkType networkType, @Nonnull final NetworkInfo.State networkState,
            @Nonnull final MobileNetworkClass mobileNetworkClass) {
        mNetworkType = Preconditions.checkNotNull(networkType, "networkType");
        mNetworkState = Preconditions.checkNotNull(networkState, "networkState");
        mMobileNetworkClass = Preconditions.checkNotNull(mobileNetworkClass, "mobileNetworkClass");
    }

    @Nonnull
    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    @Nonnull
    public NetworkInfo.State getNetworkState() {
        return mNetworkState;
    }

    @Nonnull
    public MobileNetworkClass getMobileNetworkClass() {
        return mMobileNetworkClass;
    }

    /** Connected through some network (not merely connecting or suspended). */
    public boolean hasFullNetworkAccess() {
        // Both tests are needed. A CONNECTED state under the NO_CONNECTION type still counts as no
        // access, and so does a WIFI type whose state is CONNECTING.
        return mNetworkType != NetworkType.NO_CONNECTION && mNetworkState == NetworkInfo.State.CONNECTED;
    }

    /** Not connected through any network, nor connecting to one. */
    public boolean hasNoNetworkAccess() {
        // This is not the negation of hasFullNetworkAccess: a WIFI or WAN network in the
        // CONNECTING or SUSPENDED state makes both methods return false.
        return mNetworkType == NetworkType.NO_CONNECTION || mNetworkState == NetworkInfo.State.DISCONNECTED;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof DetailedNetworkInfo)) {
            return false;
        }
        final DetailedNetworkInfo info = (DetailedNetworkInfo) other;
        // The enum fields are compared with ==. The mobile class is part of the comparison, so a
        // WAN move from 4G to 5G in the same CONNECTED state is unequal, and
        // NetworkConnectionManager reports it as a change.
        return mNetworkType == info.mNetworkType && mNetworkState == info.mNetworkState
                && mMobileNetworkClass == info.mMobileNetworkClass;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mNetworkType, mNetworkState, mMobileNetworkClass);
    }

    @Override
    public String toString() {
        // The mobile class appears as its short name, such as 4G, rather than as its constant name
        // CLASS_4G.
        return String.format("DetailedNetworkInfo[%s, %s, %s]", mNetworkType, mNetworkState, mMobileNetworkClass.getShortName());
    }
}
