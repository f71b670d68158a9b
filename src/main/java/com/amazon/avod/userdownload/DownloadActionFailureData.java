/*
 * Holds the three strings that describe why a download is not allowed: a failure key, a header and
 * a body. Construction throws DownloadActionException on the first null it finds, checking
 * failure, then header, then body. The Parcelable code writes and reads the strings in that same
 * order, and equals and hashCode use all three.
 */
package com.amazon.avod.userdownload;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Represents an error for a download failure. Note that the three parameters
 * are all code parameters.
 */
public class DownloadActionFailureData implements Parcelable, Serializable {
    private final String mFailure;
    private final String mFailureHeader;
    private final String mFailureBody;

    public DownloadActionFailureData(@Nonnull final  String failure,
                                     @Nonnull final  String header,
                                     @Nonnull final  String body) throws DownloadActionException {
        // The checks run in order, so when several arguments are null the message names only the
        // first one.
        if (failure == null) {
            throw new DownloadActionException("Failure cannot be null");
        } else if (header == null) {
            throw new DownloadActionException("Failure header cannot be null");
        } else if (body == null) {
            throw new DownloadActionException("Failure body cannot be null");
        }
        mFailure = failure;
        mFailureHeader = header;
        mFailureBody = body;
    }

    @Nonnull
    public String getFailure() {
        return mFailure;
    }

    @Nonnull
    public String getHeader() {
        return mFailureHeader;
    }

    @Nonnull
    public String getBody() { return mFailureBody; }

    //********************
    // PARCELABLE INTERFACE
    //********************
    @Override
    @Nonnegative
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(@Nonnull final Parcel out, final int flags) {
        out.writeString(mFailure);
        out.writeString(mFailureHeader);
        out.writeString(mFailureBody);
    }

    public static final Parcelable.Creator<DownloadActionFailureData> CREATOR =
            new Parcelable.Creator<DownloadActionFailureData>() {
                @Override
                public DownloadActionFailureData createFromParcel(final Parcel in) {
                    return new DownloadActionFailureData(in);
                }

                @Override
                public DownloadActionFailureData[] newArray(@Nonnegative final int size) {
                    Preconditions2.checkNonNegative(size, "size");
                    return new DownloadActionFailureData[size];
                }
            };

    /**
     * Must read the strings in the same order writeToParcel writes them: failure, header, body.
     */
    private DownloadActionFailureData(@Nonnull final Parcel in) {
        Preconditions.checkNotNull(in, "in");
        mFailure = in.readString();
        mFailureHeader = in.readString();
        mFailureBody = in.readString();
    }

    @Override
    public int hashCode() {
        // Sums the three string hashes, so swapping the header and body values gives the same
        // hash; equals still compares each field by position.
        return getBody().hashCode() + getHeader().hashCode() + getFailure().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {

        if (obj == null || !(obj instanceof DownloadActionFailureData)) {
            return false;
        }

        final DownloadActionFailureData that = (DownloadActionFailureData) obj;

        return this.getFailure().equals(that.getFailure())
                && this.getHeader().equals(that.getHeader())
                && this.getBody().equals(that.getBody());
    }
}
