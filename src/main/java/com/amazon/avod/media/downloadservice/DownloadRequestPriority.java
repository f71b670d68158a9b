package com.amazon.avod.media.downloadservice;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The priority of a download request: its tier, its rank within the tier (higher runs first) and the
 * approximate size of the download, which the throttle uses to pace background requests.
 */
public class DownloadRequestPriority implements Comparable<DownloadRequestPriority> {
    private final PriorityTier mTier;
    private final int mPriority;
    private final long mApprxSizeBytes;

    public DownloadRequestPriority(@Nonnull final PriorityTier tier, final int priority, final long apprxSizeBytes) {
        mTier = Preconditions.checkNotNull(tier, "tier");
        mPriority = priority;
        mApprxSizeBytes = apprxSizeBytes;
    }

    @Nonnull
    public PriorityTier getTier() {
        return mTier;
    }

    public int getPriority() {
        return mPriority;
    }

    public long getApprxSizeBytes() {
        return mApprxSizeBytes;
    }

    /**
     * Orders the most urgent first: lower tier ordinal, then higher priority.
     */
    @Override
    public int compareTo(@Nonnull final DownloadRequestPriority other) {
        final int byTier = mTier.compareTo(other.mTier);
        return byTier != 0 ? byTier : Integer.compare(other.mPriority, mPriority);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tier", mTier)
                .add("priority", mPriority)
                .add("apprxSizeBytes", mApprxSizeBytes)
                .toString();
    }
}
