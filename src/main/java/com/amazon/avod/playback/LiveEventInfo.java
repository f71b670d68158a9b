package com.amazon.avod.playback;

import com.amazon.avod.playback.config.PlaybackDebugOverride;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Contains parameters of a live event.
 *
 * Each of the values can be overridden by the specified playback debug override.
 * See newLiveEventInfo for details.
 */
public class LiveEventInfo {
    /**
     * All values are fixed at construction; durations and times are in milliseconds.
     */
    private final long mDurationMillis;
    private final long mStartTimeUtcMillis;
    private final long mLookBackDurationMillis;
    private final boolean mIsDynamic;

    /**
     * Create a new LiveEventInfo.
     * 
     * In comparison to the constructor, this method supports overrides from the playback debug
     * override. An override value is used whenever it is zero or greater:
     * 
     *  1. getLiveEventDurationMillis, overrides mDurationMillis
     *  2. getLiveEventStartTimeMillis, overrides mStartTimeUtcMillis
     *  3. getLiveEventLookBackDurationMillis, overrides mLookBackDurationMillis
     *  
     * @param defaultDurationMillis The default duration.
     * @param defaultStartTimeUtcMillis The default start time.
     * @param defaultLookBackDurationMillis The default look back duration.
     * @param playbackDebugOverride Access config item overrides from this source.
     * @param isDynamic Whether the manifest is dynamic or not.
     * @return A new LiveEventInfo.
     */
    public static LiveEventInfo newLiveEventInfo(
            final long defaultDurationMillis,
            final long defaultStartTimeUtcMillis,
            final long defaultLookBackDurationMillis,
            @Nonnull final PlaybackDebugOverride playbackDebugOverride,
            final boolean isDynamic) {
        // Fails fast with NullPointerException; the message names "config", not the parameter.
        Preconditions.checkNotNull(playbackDebugOverride, "config");
        
        final long durationOverrideMillis      = playbackDebugOverride.getLiveEventDurationMillis();
        final long startTimeOverrideMillis     = playbackDebugOverride.getLiveEventStartTimeMillis();
        final long lookBackDurationOverrideMillis = playbackDebugOverride.getLiveEventLookBackDurationMillis();
        
        // Only a negative override means "not set", so an override of zero is applied. An override
        // of 0 forces a duration of 0, while -1 with default 3600000 keeps 3600000.
        final long durationMillis      = durationOverrideMillis >= 0 ? durationOverrideMillis : defaultDurationMillis;
        final long startTimeUtcMillis  = startTimeOverrideMillis >= 0 ? startTimeOverrideMillis : defaultStartTimeUtcMillis;
        final long lookBackDuration    = lookBackDurationOverrideMillis >= 0 ? lookBackDurationOverrideMillis : defaultLookBackDurationMillis;
        
        return new LiveEventInfo(durationMillis, startTimeUtcMillis, lookBackDuration, isDynamic);
    }
    
    /**
     * Private, so every instance goes through newLiveEventInfo and always has the debug overrides
     * checked.
     */
    private LiveEventInfo(final long durationMillis, final long startTimeUtcMillis, final long lookBackDurationMillis, final boolean isDynamic) {
        mDurationMillis = durationMillis;
        mStartTimeUtcMillis = startTimeUtcMillis;
        mLookBackDurationMillis = lookBackDurationMillis;
        mIsDynamic = isDynamic;
    }

    /**
     * @return The live event duration.
     */
    public long getDurationMillis() {
        return mDurationMillis;
    }

    /**
     * @return The live event start time as UTC milliseconds since epoch.
     */
    public long getStartTimeUtcMillis() {
        return mStartTimeUtcMillis;
    }

    /**
     * @return The live event look back duration.
     */
    public long getLookBackDurationMillis() {
        return mLookBackDurationMillis;
    }

    /**
     * @return The event information's dynamic status.
     */
    public boolean isDynamic() {
        return mIsDynamic;
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mDurationMillis", mDurationMillis)
                .add("mStartTimeUtcMillis", mStartTimeUtcMillis)
                .add("mLookBackDurationMillis", mLookBackDurationMillis)
                .add("mIsDynamic", mIsDynamic)
                .toString();
    } 
}
