package com.amazon.avod.content;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.LiveDynamicFrontMargin;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code ContentSessionState} holds the mutable state of a content session that is shared with
 * downstream classes, so it does not have to be passed around as separate parameters.
 */
public class ContentSessionState {
    /**
     * Returned for any stream index that has never been passed to updateConsumptionHead.
     */
    private static final int DEFAULT_CONSUMPTION_HEAD = 0;

    // Snapshot
    private final VideoSpecification mVideoSpecification;
    private final Manifest mManifest;
    
    // Bind State - can transition from unbound to bound multiple times
    private volatile PlayerBindState mPlayerBindState;

    // Properties
    private final long mLiveFrontMarginForRefreshNanos;
    private final boolean mIsUtcTranslationEnabled;
    private final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    private final int mLiveStreamingFutureBufferSeconds;
    private final LiveWindowDuration mLiveWindowDuration;

    // Mutable State
    private final Stopwatch mTimeWindowStopwatch;
    /**
     * Starts empty and is filled at most once per non-null header by setProtectionHeaderIfUnset.
     */
    private final AtomicReference<ProtectionHeader> mProtectionHeader = new AtomicReference<>(null);
    private final KeyRotationState mKeyRotationState;

    private MediaQuality mMediaQuality = MediaQuality.HIGHEST;
    private VideoResolution.ResolutionBand mMaxResolution = VideoResolution.ResolutionBand.UNKNOWN;
    private long mPlayPositionInNanoseconds = 0;
    private final LiveDynamicFrontMargin mLiveDynamicFrontMargin;
    private boolean mIsPlaybackRestrictedToBufferedContent = false;
    private boolean mIsWANStreamingEnabled = false;
    private QualityLevel mSustainableQualityLevel = null;
    private final AtomicInteger mConcurrentFragmentRepairCount = new AtomicInteger();
    private final Map<Integer, Integer> mConsumptionHeads = Maps.newConcurrentMap();

    /**
     * liveWindowDuration may be null, but getMediaTimeWindowStartNanos requires it for a live
     * stream with a dynamic manifest and fails its state check otherwise.
     */
    public ContentSessionState(
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final Manifest manifest,
            @Nonnull final Stopwatch timeWindowStopWatch,
            @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
            final int liveStreamingFutureBufferSeconds,
            @Nullable final LiveWindowDuration liveWindowDuration,
            @Nonnull final PlayerBindState playerBindState) {
        this.mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        this.mManifest = Preconditions.checkNotNull(manifest, "manifest");
        this.mTimeWindowStopwatch = Preconditions.checkNotNull(timeWindowStopWatch, "timeWindowStopWatch");
        this.mLiveStreamingPlaybackConfig =
                Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        this.mKeyRotationState = new KeyRotationState();
        this.mLiveStreamingFutureBufferSeconds = liveStreamingFutureBufferSeconds;
        this.mLiveWindowDuration = liveWindowDuration;
        this.mLiveDynamicFrontMargin = new LiveDynamicFrontMargin(
                this.mLiveStreamingPlaybackConfig.getMaxDynamicFrontMargin().getTotalNanoSeconds(),
                this.mLiveStreamingPlaybackConfig.getDynamicFrontMarginStep().getTotalNanoSeconds());
        // The config gives this margin in milliseconds; it is kept in nanoseconds to match the
        // manifest times it is added to.
        this.mLiveFrontMarginForRefreshNanos =
                TimeUnit.MILLISECONDS.toNanos(mLiveStreamingPlaybackConfig.getLiveFrontMarginForRefreshDurationMillis());

        this.mPlayerBindState = Preconditions.checkNotNull(playerBindState, "playerBindState");

        this.mIsUtcTranslationEnabled = mLiveStreamingPlaybackConfig.isUtcTranslationEnabled();
    }


    /**
     * @return The selected {@link MediaQuality} to play back.
     */
    @Nonnull
    public MediaQuality getMediaQuality() {
        return mMediaQuality;
    }

    /**
     * Set the {@link MediaQuality} to play back.
     * @param mediaQuality The {@link MediaQuality} to use
     */
    public void setMediaQuality(@Nonnull final MediaQuality mediaQuality) {
        mMediaQuality = Preconditions.checkNotNull(mediaQuality, "mediaQuality");
    }

    /**
     * @return The maximum playback {@link VideoResolution.ResolutionBand}
     */
    @Nonnull
    public VideoResolution.ResolutionBand getMaxResolution() {
        return mMaxResolution;
    }

    /**
     * Sets the maximum resolution band to download and play back.
     *
     * @param maxResolution The desired {@link VideoResolution.ResolutionBand} maximum.
     */
    public void setMaxResolution(@Nonnull final VideoResolution.ResolutionBand maxResolution) {
        mMaxResolution = Preconditions.checkNotNull(maxResolution, "resolution");
    }


    /**
     * @return {@code true} if playback of this session should be restricted to currently
     * buffered content.
     */
    public boolean isPlaybackRestrictedToBufferedContent() {
        return mIsPlaybackRestrictedToBufferedContent;
    }

    /**
     *
     * @return {@code true} if WAN streaming is enabled {@code false} otherwise.
     */
    public boolean isWANStreamingEnabled() {
        return mIsWANStreamingEnabled;
    }

    /**
     * @param restrictPlaybackToBufferedContent {@code true} to restrict playback to only currently
     * buffered content, {@code false} (the default) to allow playback of content which needs to be
     * downloaded.
     */
    public void setRestrictPlaybackToBufferedContent(boolean restrictPlaybackToBufferedContent) {
        mIsPlaybackRestrictedToBufferedContent = restrictPlaybackToBufferedContent;
    }

    /**
     *
     * @param wanStreamingStatus {@code true} to enable WAN streaming,  {@code false} otherwise(the default)
     * to disable WAN streaming.
     */
    public void setWANStreamingStatus(boolean wanStreamingStatus) {
        mIsWANStreamingEnabled = wanStreamingStatus;
    }

    /**
     * @return The current play position in nanoseconds.
     */
    @Nonnull
    public long getPlayPositionInNanos() {
        return mPlayPositionInNanoseconds;
    }

    /**
     * Sets the current play position in nanoseconds.
     * @param playPositionNanos The play position in nanoseconds.
     */
    public void setPlayPositionInNanos(long playPositionNanos) {
        mPlayPositionInNanoseconds = playPositionNanos;
    }

    /**
     * @return The current sustainable quality level or {@code null} if unset
     */
    @Nullable
    public QualityLevel getSustainableQualityLevel() {
        return mSustainableQualityLevel;
    }

    /**
     * Sets the current sustainable quality level.
     * @param sustainableQualityLevel The current sustainable quality level, or {@code null} to unset
     */
    public void setSustainableQualityLevel(@Nullable QualityLevel sustainableQualityLevel) {
        mSustainableQualityLevel = sustainableQualityLevel;
    }

    /**
     * @return {@code true} if the content session is bound to a player, {@code false} otherwise.
     */
    public boolean isBoundToPlayer() {
        // Equivalent to mPlayerBindState != PlayerBindState.UNATTACHED
        return !mPlayerBindState.equals(PlayerBindState.UNATTACHED);
    }

    /**
     * @return {@code true} if live streaming will be limited to the live cache quality cap, {@code false} otherwise.
     */
    public boolean shouldUseLiveCacheQualityCap() {
        // Equivalent to (!mPlayerBindState.equals(PlayerBindState.ATTACHED_LOADED))
        return mPlayerBindState != PlayerBindState.ATTACHED_LOADED;
    }
    
    /**
     * Notify the content session state of a player binder lifecycle state change
     */
    public void notifyPlayerBindStateChanged(@Nonnull final PlayerBindState newPlayerBindState) {
        mPlayerBindState = Preconditions.checkNotNull(newPlayerBindState, "playerBindState");
    }

    @Nullable
    public ProtectionHeader getVideoProtectionHeader() {
        return mProtectionHeader.get();
    }

    /**
     * Key rotation state is set up only when the compare-and-set succeeds. Once a non-null video
     * header is stored, later calls change nothing, and their audio header is ignored too.
     */
    public void setProtectionHeaderIfUnset(
            @Nullable final ProtectionHeader videoHeader,
            @Nullable final ProtectionHeader audioHeader) throws IOException {
        if (mProtectionHeader.compareAndSet(null, videoHeader)) {
            mKeyRotationState.initialize(videoHeader, audioHeader);
        }
    }

    public AtomicInteger getConcurrentFragmentRepairCount() {
        return mConcurrentFragmentRepairCount;
    }

    /**
     * @return the {@link KeyRotationState} for this {@code ContentSession}
     */
    @Nonnull
    public KeyRotationState getKeyRotationState() {
        return mKeyRotationState;
    }

    /**
     * Only for live streams; other streams fail the state check. A manifest without an
     * availability start time throws ContentException. The window start in nanoseconds is cut down
     * to whole milliseconds before it is added to that epoch time.
     */
    public long getEpochUTCTimeWindowStartMillis() throws ContentException {
        Preconditions.checkState(mVideoSpecification.isLiveStream(),
                "May not call getEpochUTCTimeWindowStartMillis on non-live stream");

        long availabilityStartTimeMillis = getManifestAvailabilityStartTimeMillis();
        long windowStartNanos = getMediaTimeWindowStartNanos();
        return availabilityStartTimeMillis + TimeUnit.NANOSECONDS.toMillis(windowStartNanos);
    }

    /**
     * For a dynamic live manifest the start is the later of the manifest-based start and a start
     * taken back from the window end. Taking the minimum of the client and config limits keeps the
     * window at least the config minimum long. Example: end 600s, client restriction 120000 ms
     * gives 480s, config minimum 300s gives 300s, min is 300s; with a manifest-based start of 400s
     * the result is 400s. Every other case uses the manifest start time.
     */
    public long getMediaTimeWindowStartNanos() {
        final long mediaTimeWindowStartNanos;

        if (mVideoSpecification.isLiveStream() && mManifest.isDynamic()) {
            Preconditions.checkState(mLiveWindowDuration != null,
                    "Live streaming content session should have a live window controller");

            long mediaTimeWindowStartNanosBasedOnManifest = getMediaTimeWindowStartNanosBasedOnManifest();
            long mediaTimeWindowEndNanos = getMediaTimeWindowEndNanos();

            // Start with the window restriction set by the client.

            long computedStartNanos = mediaTimeWindowEndNanos - TimeUnit.MILLISECONDS.toNanos(mLiveWindowDuration.getRestrictedDurationMillis());

            //Apply the restriction imposed by the playback config to limit the window further if needed.
            computedStartNanos = Math.min(computedStartNanos,
                    mediaTimeWindowEndNanos - TimeUnit.SECONDS.toNanos(mLiveStreamingPlaybackConfig.getLiveStreamingMinTimeWindowDurationSeconds()));

            // Choose the latest start position derived from the manifest, config, and client restriction.
            mediaTimeWindowStartNanos = Math.max(mediaTimeWindowStartNanosBasedOnManifest,
                    computedStartNanos);

            DLog.devf("mediaTimeWindowStartNanosBasedOnManifest start: %d  end : %d  computedstart: %d", mediaTimeWindowStartNanosBasedOnManifest,
                    mediaTimeWindowEndNanos, mediaTimeWindowStartNanos);
        } else {
            mediaTimeWindowStartNanos = mManifest.getManifestStartTime().getTotalNanoSeconds();
        }
        return mediaTimeWindowStartNanos;
    }


    /**
     * Example: manifest start 0, end 600s, timeshift buffer 300s gives 300s. With a 10s refresh
     * margin, 310s is before 600s, so after 5s elapsed the start is 300 + 5 + 10 = 315s. A static
     * manifest returns its start time unchanged.
     */
    private long getMediaTimeWindowStartNanosBasedOnManifest() {
        long manifestStartTimeNanos = mManifest.getManifestStartTime().getTotalNanoSeconds();

        if (!mManifest.isDynamic()) {
            return manifestStartTimeNanos;
        }

        long manifestEndNanos = mManifest.getManifestEndTime().getTotalNanoSeconds();
        long timeShiftBufferNanos = mManifest.getTimeshiftBufferDuration().getTotalNanoSeconds();
        long elapsedNanos = mTimeWindowStopwatch.elapsed(TimeUnit.NANOSECONDS);

        // Take the max later time between the beginning of the buffers and the start time derived from the minimum backlog length
        long computedStartNanos = Math.max(manifestEndNanos - timeShiftBufferNanos, manifestStartTimeNanos);

        // Advance the start time by the time elapsed since content session start, plus the refresh
        // front margin if that still lands before the manifest end.
        if (computedStartNanos + mLiveFrontMarginForRefreshNanos < manifestEndNanos) {
            computedStartNanos += elapsedNanos + mLiveFrontMarginForRefreshNanos;
        } else {
            computedStartNanos += elapsedNanos;
        }

        DLog.devf("manifestEndNanos: " + manifestEndNanos + " timeShiftBufferNanos: " + timeShiftBufferNanos + " elapsedNanos: " +
                elapsedNanos + " manifestStartTimeNanos: " + manifestStartTimeNanos + " max(manifestend-timeShiftBuffer,manifeststart): " +
                Math.max(manifestEndNanos - timeShiftBufferNanos, manifestStartTimeNanos) + " computedStartNanos: " + computedStartNanos);

        return computedStartNanos;
    }

    /**
     * Same rules as the start-time variant: live only, and a missing availability start time
     * throws ContentException.
     */
    public long getEpochUTCTimeWindowEndMillis() throws ContentException {
        Preconditions.checkState(mVideoSpecification.isLiveStream(),
                "May not call getEpochUTCTimeWindowEndMillis on non-live stream");

        long windowEndNanos = getMediaTimeWindowEndNanos();
        long availabilityStartTimeMillis = getManifestAvailabilityStartTimeMillis();
        return availabilityStartTimeMillis + TimeUnit.NANOSECONDS.toMillis(windowEndNanos);
    }

    public long getLiveStreamingFutureBufferSeconds() {
        return mLiveStreamingFutureBufferSeconds;
    }

    /**
     * A non-live stream returns the manifest end as is. A live dynamic manifest moves the end
     * forward by the stopwatch time and back by the suggested front margin and the future buffer.
     * Example: end 600s, 10s elapsed, 6s margin, 4s buffer gives 600s. A live static manifest
     * gives end minus 1 ns. The result is never below 0.
     */
    public long getMediaTimeWindowEndNanos() {
        if (!mVideoSpecification.isLiveStream()) {
            return mManifest.getManifestEndTime().getTotalNanoSeconds();
        }

        return Math.max(0, mManifest.getManifestEndTime().getTotalNanoSeconds() + ((mManifest.isDynamic())?
                mTimeWindowStopwatch.elapsed(TimeUnit.NANOSECONDS) -
                        mManifest.getSuggestedFrontMargin().getTotalNanoSeconds() -
                        TimeUnit.SECONDS.toNanos(mLiveStreamingFutureBufferSeconds) : -1));
    }

    /**
     * With UTC translation on and a clock time given, the availability start time is subtracted
     * first. Example: 1,000,000 ms is taken off as 10^12 ns. The start bound is checked before the
     * end bound, so if the start passes the end, the start is returned.
     */
    public long resolveToMediaTimeWindowBoundary(final long requestedNanosSinceStreamStart,
                                                 final boolean isClockTimeNanos) throws ContentException {
        final long effectiveRequestedNanos;

        // Translate the given time, if needed
        if (mIsUtcTranslationEnabled && isClockTimeNanos) {
            long availabilityStartTimeMillis = getManifestAvailabilityStartTimeMillis();
            effectiveRequestedNanos = requestedNanosSinceStreamStart - TimeUnit.MILLISECONDS.toNanos(availabilityStartTimeMillis);
        } else {
            effectiveRequestedNanos = requestedNanosSinceStreamStart;
        }

        // If seeking back deeper than our time window start, keep it within the window
        final long startNanos = getMediaTimeWindowStartNanos();
        if (effectiveRequestedNanos < startNanos) {
            DLog.logf("Resolving %d to beginning of time window: %d",
                    effectiveRequestedNanos, startNanos);
            return startNanos;
        }

        // If seeking past our available live content, keep it within the live window by resolving to live
        final long tlvNanos = getMediaTimeWindowEndNanos();
        if (effectiveRequestedNanos > tlvNanos) {
            DLog.logf("Resolving %d to live: %d", effectiveRequestedNanos, tlvNanos);
            return tlvNanos;
        }

        return effectiveRequestedNanos;
    }

    private long getManifestAvailabilityStartTimeMillis() throws ContentException {
        long availabilityStartTimeMillis = mManifest.getAvailabilityStartTimeMillis();

        if (availabilityStartTimeMillis == Manifest.UNAVAILABLE_AVAILABILITY_START_TIME) {
            throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST,
                    "Manifest does not have an availability start time");
        }

        return availabilityStartTimeMillis;
    }

    @Nonnull
    public VideoSpecification getVideoSpecification() {
        return mVideoSpecification;
    }

    /**
     * An unknown stream index gives DEFAULT_CONSUMPTION_HEAD instead of null.
     */
    public int getConsumptionHead(final int streamIndex) {
        return mConsumptionHeads.containsKey(streamIndex) ?
                mConsumptionHeads.get(streamIndex) : DEFAULT_CONSUMPTION_HEAD;
    }

    /**
     * Overwrites any earlier value; the new index may be lower than the last one.
     */
    public void updateConsumptionHead(final int streamIndex, final int segmentIndex) {
        mConsumptionHeads.put(streamIndex, segmentIndex);
    }

    public LiveDynamicFrontMargin getLiveDynamicFrontMargin() {
        return mLiveDynamicFrontMargin;
    }
}
