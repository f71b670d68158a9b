/*
 * Value object for one scheduled program: an optional decorated title, optional content
 * restrictions, an optional title id, start and end dates, and an optional DVR window. The window
 * is stored in seconds but read only in milliseconds, and equals and hashCode compare all six
 * fields, so items can be compared and hashed by value.
 */
package com.amazon.avod.liveschedule;

import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.CoverArtTitleModel;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Represents a schedule item entry with its title id, title model, start and end time, playback
 * DVR window in case it is enabled.
 */
public class ScheduleItem {

    private final Optional<CoverArtTitleModel> mTitleModel;
    private final Optional<ContentRestrictionDataModel> mContentRestrictionDataModel;
    private final Optional<String> mTitleId;
    private final Date mStartTime;
    private final Date mEndTime;
    /**
     * Holds seconds, as passed in from the parser's lookback; read only through
     * getDVRWindowMillis.
     */
    private final Optional<Long> mDVRWindowSeconds;

    /**
     * Every argument must be non-null; missing values are passed as absent Optionals.
     */
    public ScheduleItem(@Nonnull final Optional<CoverArtTitleModel> titleModel,
                        @Nonnull final Optional<ContentRestrictionDataModel> contentRestrictionDataModel,
                        @Nonnull final Optional<String> titleId,
                        @Nonnull final Date startTime, @Nonnull final Date endTime,
                        @Nonnull final Optional<Long> dvrWindowSeconds) {
        mTitleModel = Preconditions.checkNotNull(titleModel, "titleModel");
        mContentRestrictionDataModel = Preconditions.checkNotNull(contentRestrictionDataModel,
                "contentRestrictionDataModel");
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mStartTime = Preconditions.checkNotNull(startTime, "startTime");
        mEndTime = Preconditions.checkNotNull(endTime, "endTime");
        mDVRWindowSeconds = Preconditions.checkNotNull(dvrWindowSeconds, "dvrWindowSec");
    }

    @Nonnull
    public Optional<CoverArtTitleModel> getTitleModel() {
        return mTitleModel;
    }

    @Nonnull
    public Optional<ContentRestrictionDataModel> getRestrictionModel() {
        return mContentRestrictionDataModel;
    }

    @Nonnull
    public Optional<String> getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public Date getStartTime() {
        return mStartTime;
    }

    @Nonnull
    public Date getEndTime() {
        return mEndTime;
    }

    /**
     * Converts the stored seconds to milliseconds, so 7200 s becomes 7,200,000 ms; absent when no
     * window was given.
     */
    @Nonnull
    public Optional<Long> getDVRWindowMillis() {
        if (mDVRWindowSeconds.isPresent()) {
            return Optional.of(TimeUnit.SECONDS.toMillis(mDVRWindowSeconds.get()));
        } else {
            return Optional.absent();
        }
    }

    @Override
    public String toString() {
        // Absent Optionals print as null, except the DVR window, which prints as 0.
        return MoreObjects.toStringHelper(this).
                add("titleId", getTitleId().orNull()).
                add("titleModel", getTitleModel().orNull()).
                add("contentRestrictionDataModel", getRestrictionModel().orNull()).
                add("startTime", getStartTime()).
                add("endTime", getEndTime()).
                add("dvrWindowMillis", getDVRWindowMillis().or(0L)).
                toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        final ScheduleItem that = (ScheduleItem) o;
        // Returns false as soon as any of the six fields differs and true only when all of them
        // are equal under Objects.equal, which treats two nulls as equal.
        return
                !Objects.equal(mTitleModel, that.mTitleModel) ||
                !Objects.equal(mContentRestrictionDataModel, that.mContentRestrictionDataModel) ||
                !Objects.equal(mTitleId, that.mTitleId) ||
                !Objects.equal(mDVRWindowSeconds, that.mDVRWindowSeconds) ||
                !Objects.equal(mStartTime, that.mStartTime) ||
                !Objects.equal(mEndTime, that.mEndTime) ? false : true;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal items share a hash code.
        return Objects.hashCode(mTitleModel, mContentRestrictionDataModel, mTitleId, mDVRWindowSeconds, mStartTime, mEndTime);
    }
}
