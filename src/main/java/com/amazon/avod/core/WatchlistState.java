/*
 * Lists four watchlist states and parcels each one as its ordinal, which the creator maps back to
 * the constant at that index.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

public enum WatchlistState implements Parcelable {
    In, NotIn, Adding, Removing;

    //<editor-fold desc="Parcelable">
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The ordinal ties parcels to declaration order, so reordering the constants changes what
        // reads back.
        dest.writeInt(ordinal());
    }

    public static final Creator<WatchlistState> CREATOR = new Creator<WatchlistState>() {

        @Override
        public WatchlistState[] newArray(final int size) {
            return new WatchlistState[size];
        }

        @Override
        public WatchlistState createFromParcel(final Parcel source) {
            // An int outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            return WatchlistState.values()[source.readInt()];
        }
    };
    //</editor-fold>
}
