/*
 * Holds one content session's immutable settings. The private constructor copies a Builder field
 * by field, so newBuilder(), then the builder setters, then build() is the only way to get an
 * instance. setFromConfig reads the buffer windows from the playback and live playback
 * configurations, and the quality ranges and ABR overrides from the heuristic configuration.
 * Fields it does not set keep the builder's defaults. The getters only return the stored values.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.quality.override.UserQualityLevelSelector;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The settings one content session runs with: its buffer windows, the quality ranges it may pick from and the
 * ABR overrides. Built once per session (see {@link #newBuilder()}), usually from the playback and heuristic
 * configurations through {@link Builder#setFromConfig}.
 */
public final class ContentSessionConfiguration {
    /**
     * How a stream's bitrate is chosen. HEURISTIC is the normal adaptive selection; the other modes override it.
     */
    public enum ABRMode {
        /**
         * HEURISTIC leaves selection to the heuristics, and every other constant overrides it. In
         * this class an override arrives only as whatever the heuristic configuration returns.
         */
        HEURISTIC,
        LOWESTHIGHEST,
        RANDOM,
        ZIGZAG,
        HIGHEST,
        LOWEST,
        USER_SELECTED,
        LEGACY_FIXED_AUDIO_BIRATE
    }

    /**
     * Buffer windows in seconds. The first two come from the playback configuration's future and
     * past streaming buffer sizes, the third from the live playback configuration. setFromConfig
     * derives the two live cache windows from these rather than from configuration of their own.
     */
    private final int mBufferLookAheadSeconds;
    private final int mBufferLookBehindSeconds;
    private final int mLiveBufferLookAheadSeconds;
    private final int mLiveCacheBufferLookAheadSeconds;
    private final int mLiveCacheBufferLookBehindSeconds;
    /**
     * Quality limits, taken unchanged from the heuristic configuration by setFromConfig.
     */
    private final Range<Integer> mBitrateRange;
    private final Range<Integer> mHorizontalResolutionRange;
    private final Range<Integer> mVerticalResolutionRange;
    /**
     * Absent when the heuristic configuration gives null for that stream's mode.
     */
    private final Optional<ABRMode> mOverrideVideoAbrMode;
    private final Optional<ABRMode> mOverrideAudioAbrMode;
    /**
     * Builder default is 1 until setFromConfig overwrites it from the heuristic configuration.
     */
    private final int mOverrideVideoAbrInterval;
    private final Optional<UserQualityLevelSelector> mUserQualityLevelSelector;
    /**
     * True only when setFromConfig was given non-null heuristics.
     */
    private final boolean mIsHeuristicsDownloadControlsEnabled;

    /**
     * All values are copied here at build() time. The Guava Range and Optional types are
     * immutable, so later builder calls cannot change an instance that is already built.
     */
    private ContentSessionConfiguration(@Nonnull final Builder builder) {
        mBufferLookAheadSeconds = builder.mBufferLookAheadSeconds;
        mBufferLookBehindSeconds = builder.mBufferLookBehindSeconds;
        mLiveBufferLookAheadSeconds = builder.mLiveBufferLookAheadSeconds;
        mLiveCacheBufferLookAheadSeconds = builder.mLiveCacheBufferLookAheadSeconds;
        mLiveCacheBufferLookBehindSeconds = builder.mLiveCacheBufferLookBehindSeconds;
        mBitrateRange = builder.mBitrateRange;
        mHorizontalResolutionRange = builder.mHorizontalResolutionRange;
        mVerticalResolutionRange = builder.mVerticalResolutionRange;
        mOverrideVideoAbrMode = builder.mOverrideVideoAbrMode;
        mOverrideAudioAbrMode = builder.mOverrideAudioAbrMode;
        mOverrideVideoAbrInterval = builder.mOverrideVideoAbrInterval;
        mUserQualityLevelSelector = builder.mUserQualityLevelSelector;
        mIsHeuristicsDownloadControlsEnabled = builder.mIsHeuristicsDownloadControlsEnabled;
    }

    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

    public int getBufferLookAheadSeconds() {
        return mBufferLookAheadSeconds;
    }

    public int getBufferLookBehindSeconds() {
        return mBufferLookBehindSeconds;
    }

    public int getLiveBufferLookAheadSeconds() {
        return mLiveBufferLookAheadSeconds;
    }

    public int getLiveCacheBufferLookAheadSeconds() {
        return mLiveCacheBufferLookAheadSeconds;
    }

    public int getLiveCacheBufferLookBehindSeconds() {
        return mLiveCacheBufferLookBehindSeconds;
    }

    /**
     * @return the bitrates (bits per second) the session may pick from.
     */
    @Nonnull
    public Range<Integer> getBitrateRange() {
        return mBitrateRange;
    }

    @Nonnull
    public Range<Integer> getHorizontalResolutionRange() {
        return mHorizontalResolutionRange;
    }

    @Nonnull
    public Range<Integer> getVerticalResolutionRange() {
        return mVerticalResolutionRange;
    }

    @Nonnull
    public Optional<ABRMode> getOverrideVideoAbrMode() {
        return mOverrideVideoAbrMode;
    }

    @Nonnull
    public Optional<ABRMode> getOverrideAudioAbrMode() {
        return mOverrideAudioAbrMode;
    }

    public int getOverrideVideoAbrInterval() {
        return mOverrideVideoAbrInterval;
    }

    /**
     * @return the user's quality choice for the USER_SELECTED video ABR override; absent when none was given.
     */
    @Nonnull
    public Optional<UserQualityLevelSelector> getUserQualityLevelSelector() {
        return mUserQualityLevelSelector;
    }

    /**
     * @return whether the heuristics may hold back secondary downloads of a streaming session.
     */
    public boolean isHeuristicsDownloadControlsEnabled() {
        return mIsHeuristicsDownloadControlsEnabled;
    }

    /**
     * build() copies whatever the builder holds. Without setFromConfig first, the buffer sizes
     * stay 0, the ranges stay null and the overrides stay absent.
     */
    public static final class Builder {
        private int mBufferLookAheadSeconds;
        private int mBufferLookBehindSeconds;
        private int mLiveBufferLookAheadSeconds;
        private int mLiveCacheBufferLookAheadSeconds;
        private int mLiveCacheBufferLookBehindSeconds;
        private Range<Integer> mBitrateRange;
        private Range<Integer> mHorizontalResolutionRange;
        private Range<Integer> mVerticalResolutionRange;
        /**
         * Overrides start absent and the interval starts at 1. Nothing in the builder sets the
         * user quality selector, so it stays absent.
         */
        private Optional<ABRMode> mOverrideVideoAbrMode = Optional.absent();
        private Optional<ABRMode> mOverrideAudioAbrMode = Optional.absent();
        private int mOverrideVideoAbrInterval = 1;
        private Optional<UserQualityLevelSelector> mUserQualityLevelSelector = Optional.absent();
        private boolean mIsHeuristicsDownloadControlsEnabled;

        private Builder() {
        }

        /**
         * Takes the buffer windows from the playback configurations (given the session's heuristics, which may size
         * them) and the quality ranges and ABR overrides from the heuristic configuration. The live cache keeps the streaming windows
         * around the live point. Heuristic download controls are on when heuristics run.
         */
        @Nonnull
        public Builder setFromConfig(@Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
                                     @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                                     @Nullable final Heuristics heuristics,
                                     @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig) {
            // heuristics is deliberately not checked: null is a valid input and is passed as-is to
            // the buffer size getters.
            Preconditions.checkNotNull(playbackConfig, "playbackConfig");
            Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");
            Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
            mBufferLookAheadSeconds = playbackConfig.getStreamingFutureBufferSizeSeconds(heuristics);
            mBufferLookBehindSeconds = playbackConfig.getStreamingPastBufferSizeSeconds(heuristics);
            mLiveBufferLookAheadSeconds = liveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(heuristics);
            // The live cache reuses the live look-ahead and the ordinary streaming look-behind.
            // For example, a live future size of 30 and a past size of 60 give a cache look-ahead
            // of 30 and a look-behind of 60.
            mLiveCacheBufferLookAheadSeconds = mLiveBufferLookAheadSeconds;
            mLiveCacheBufferLookBehindSeconds = mBufferLookBehindSeconds;
            mBitrateRange = heuristicConfig.getBitrateRange();
            mHorizontalResolutionRange = heuristicConfig.getHorizontalResolutionRange();
            mVerticalResolutionRange = heuristicConfig.getVerticalResolutionRange();
            // fromNullable turns a null mode from the configuration into absent, so the getters
            // never return null.
            mOverrideVideoAbrMode = Optional.fromNullable(heuristicConfig.getOverrideVideoAbrMode());
            mOverrideAudioAbrMode = Optional.fromNullable(heuristicConfig.getOverrideAudioAbrMode());
            mOverrideVideoAbrInterval = heuristicConfig.getOverrideVideoAbrInterval();
            // For example, a null heuristics argument leaves download controls off, and any
            // non-null one turns them on.
            mIsHeuristicsDownloadControlsEnabled = heuristics != null;
            return this;
        }

        @Nonnull
        public ContentSessionConfiguration build() {
            return new ContentSessionConfiguration(this);
        }
    }
}
