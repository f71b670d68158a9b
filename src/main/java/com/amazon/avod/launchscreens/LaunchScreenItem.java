package com.amazon.avod.launchscreens;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Data class to hold the resource location for a launch screen and the type of page it should be
 * shown in by the handler for rendering.
 */
public class LaunchScreenItem implements Parcelable, Serializable {

    public final String mScreenUrl;
    public final String mPageType;

    /*
     * Parcelable implementation
     */
    public static final Parcelable.Creator<LaunchScreenItem> CREATOR
        = new Parcelable.Creator<LaunchScreenItem>() {
            @Override
            public LaunchScreenItem createFromParcel(final Parcel in) {
                // Reads screenUrl then pageType, matching the write order in writeToParcel.
                // Changing the order on either side swaps the two fields.
                return new LaunchScreenItem(in.readString(), in.readString());
            }

            @Override
            public LaunchScreenItem[] newArray(final int size) {
                return new LaunchScreenItem[size];
            }
    };

    /**
     * Constructor for making an individual launch screen item.
     * @param screenUrl  Url to the screen.
     * @param pageType   Type of page that this screen should be shown in.
     */
    public LaunchScreenItem(@Nonnull final String screenUrl,
            @Nonnull final String pageType) {
        // Both fields are non-null after construction. A null string read back in createFromParcel
        // throws NullPointerException here.
        mScreenUrl = Preconditions.checkNotNull(screenUrl, "screenUrl");
        mPageType = Preconditions.checkNotNull(pageType, "pageType");
    }

    @Override
    public void writeToParcel(@Nonnull final Parcel out, final int flags) {
        // Written in the order createFromParcel reads them back.
        out.writeString(mScreenUrl);
        out.writeString(mPageType);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
