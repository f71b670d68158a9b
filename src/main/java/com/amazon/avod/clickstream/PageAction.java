/*
 * Wraps a reportable action string as a value object that can be parceled between Android
 * components and compared by its string. The named constants cover common actions, and the public
 * constructor accepts any other non-null string. Equality and hash depend only on that string, so
 * an action rebuilt from a parcel equals the constant it was written from. Parceling writes just
 * the string, and CREATOR builds a fresh instance from it.
 */
package com.amazon.avod.clickstream;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Reportable page action parameter.
 */
public class PageAction implements ClickstreamParam, Parcelable {

    /**
     * Generic click value, provided as a last resort.
     *
     * @deprecated Please provide a more contextual PageAction value if possible.
     */
    @Deprecated
    public static final PageAction CLICK = new PageAction("Click");

    // Watch Now
    public static final PageAction PLAY_STREAM = new PageAction("PlayStream");

    // Play Trailer
    public static final PageAction PLAY_TRAILER = new PageAction("PlayTrailer");

    // Play Download
    public static final PageAction PLAY_DOWNLOADED = new PageAction("PlayDownload");

    // Subscribe
    public static final PageAction SUBSCRIBE = new PageAction("Subscribe");

    // Rent
    public static final PageAction RENT = new PageAction("Rent");

    // Buy
    public static final PageAction PURCHASE = new PageAction("Purchase");

    //  Add to Watchlist
    public static final PageAction ADD_TO_WATCH_LIST = new PageAction("AddToWatchlist");

    // Remove from Watchlist
    public static final PageAction REMOVE_FROM_WATCH_LIST = new PageAction("RemoveFromWatchlist");

    // Download
    public static final PageAction DOWNLOAD = new PageAction("Download");

    public static final PageAction SEARCH = new PageAction("Search");

    public PageAction(@Nonnull final String reportableString) {
        // A null string is rejected here. Unlike DeviceOrientation, no length limit from
        // ClickstreamConstants is checked.
        mReportableString = Preconditions.checkNotNull(reportableString);
    }

    @Override
    public String getReportableString() {
        return mReportableString;
    }

    // BEGIN(Parcelable implementation boilerplate)
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PageAction> CREATOR
            = new Parcelable.Creator<PageAction>() {
        @Override
        public PageAction createFromParcel(final Parcel source) {
            // Reads the single string written by writeToParcel; a null read back would make the
            // constructor throw.
            return new PageAction(source.readString());
        }

        @Override
        public PageAction[] newArray(final int size) {
            return new PageAction[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mReportableString);
    }
    // END (Parcelable implementation boilerplate)

    // BEGIN equals() boilerplate
    @Override
    public int hashCode() {
        // The hash is built from the string alone, which keeps it consistent with equals.
        return Objects.hashCode(mReportableString);
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (otherObject == this) {
            return true;
        } else if (otherObject != null && otherObject.getClass() == getClass()) {
            final PageAction otherPageAction = (PageAction)otherObject;
            return getReportableString().equals(otherPageAction.getReportableString());
        }
        return false;
    }
    // END equals() boilerplate

    private final String mReportableString;
}
