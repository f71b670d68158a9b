/*
 * Holds a title's runtime and last playback position in seconds, with whether it is consumable,
 * its title id and its video material type, and derives progress figures from the two times. The
 * constructor checks every argument, and the parcel creator rebuilds instances through that same
 * constructor, so parceled values pass the same checks. Fields are final and set once. Equality
 * and hashing use four fields and leave out the video material type.
 */
package com.amazon.avod.core.titlemodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Represent the PlaybackMetadata assets we can easily convert to Java.
 */
public class PlaybackMetadata implements Parcelable {

    /**
     * Android finds this field by name when unparceling; it reads values back in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<PlaybackMetadata> CREATOR = new ParcelableCreator();

    /**
     * Kept non-negative by the constructor; zero makes getPlaybackProgressPercentage return 0.
     */
    private final long mRuntimeSeconds;

    /**
     * Also non-negative, but nothing ties it to mRuntimeSeconds, so it may exceed the runtime.
     */
    private final long mTimecodeSeconds;

    private final boolean mIsConsumable;

    private final String mTitleId;

    private final VideoMaterialType mVideoMaterialType;

    /**
     * Construct an instance of {@link PlaybackMetadata}.
     */
    public PlaybackMetadata(@Nonnegative final long runtimeSeconds,
                     @Nonnegative final long timecodeSeconds,
                     final boolean isConsumable,
                     @Nonnull final String titleId,
                     @Nonnull final VideoMaterialType videoMaterialType) {
        mRuntimeSeconds = Preconditions2.checkNonNegative(runtimeSeconds, "runtimeSeconds");
        mTimecodeSeconds = Preconditions2.checkNonNegative(timecodeSeconds, "timecodeSeconds");
        mIsConsumable = isConsumable;
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mVideoMaterialType = Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
    }

    /**
     * Returns 0 if the runtime seconds or timecode seconds is 0, else returns the playback progress percentage based on runtime and timecode.
     */
    public int getPlaybackProgressPercentage() {
        // A zero runtime would otherwise divide by zero in float arithmetic. A zero timecode would
        // give 0 anyway, so that check only returns early.
        if (mTimecodeSeconds == 0 || mRuntimeSeconds == 0) {
            return 0;
        }
        // The float cast avoids integer division, which would give 0 for any partial progress.
        // Example: 1800 / 5400f = 0.333…, times 100 = 33.3, truncated to 33. A timecode past the
        // runtime gives more than 100.
        return (int)((mTimecodeSeconds / (float)mRuntimeSeconds) * 100);
    }

    /**
     * The playback time remaining in seconds.
     */
    public long getPlaybackTimeRemainingSeconds() {
        // Negative when the timecode exceeds the runtime, for example 120 - 150 = -30.
        return mRuntimeSeconds - mTimecodeSeconds;
    }

    /**
     * The playback progress in seconds.
     * A.K.A. time last played.
     */
    public long getPlaybackProgressSeconds() {
        return mTimecodeSeconds;
    }

    /**
     * The duration of the content (MovieOrTV) in seconds.
     */
    public long getRuntimeSeconds() {
        return mRuntimeSeconds;
    }

    /**
     * Checks if the underlying entity is consumable or not.
     */
    public boolean isConsumable() {
        return mIsConsumable;
    }

    /**
     * Gets the title id for the underlying entity represented (MovieOrTV).
     */
    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public VideoMaterialType getVideoMaterialType() {
        return mVideoMaterialType;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof PlaybackMetadata)) {
            return false;
        }

        final PlaybackMetadata that = (PlaybackMetadata) o;
        // The video material type is not compared, so two instances that differ only in it are
        // equal.
        return Objects.equal(mIsConsumable, that.mIsConsumable)
                && Objects.equal(mTimecodeSeconds, that.mTimecodeSeconds)
                && Objects.equal(mRuntimeSeconds, that.mRuntimeSeconds)
                && Objects.equal(mTitleId, that.mTitleId);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances have equal hashes.
        return Objects.hashCode(mRuntimeSeconds, mTimecodeSeconds, mIsConsumable, mTitleId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the read order in createFromParcel. The boolean is stored as
        // 1 or 0, and the enum is stored by its name.
        dest.writeLong(mRuntimeSeconds);
        dest.writeLong(mTimecodeSeconds);
        dest.writeInt(mIsConsumable ? 1 : 0);
        dest.writeString(mTitleId);
        dest.writeString(mVideoMaterialType.name());
    }

    private static class ParcelableCreator implements Parcelable.Creator<PlaybackMetadata> {
        @Override
        public PlaybackMetadata createFromParcel(final Parcel source) {
            // Arguments are read in write order. valueOf throws IllegalArgumentException for an
            // unknown type name, and the constructor throws on negative seconds or a null id.
            return new PlaybackMetadata(
                    source.readLong(),
                    source.readLong(),
                    source.readInt() == 1,
                    source.readString(),
                    VideoMaterialType.valueOf(source.readString())
            );
        }

        @Override
        public PlaybackMetadata[] newArray(final int size) {
            return new PlaybackMetadata[size];
        }
    }
}
