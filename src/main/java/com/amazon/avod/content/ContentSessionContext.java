/*
 * Gathers everything a single content session needs into one object: spec, manifest, URLs, stream
 * selections, resolutions, config, heuristics, reporters, clamper and QoE evaluator. Other code
 * reads these through its getters. The static create works out whether live manifest refresh is on
 * and then calls the constructor. The constructor rejects null required inputs, builds a new
 * ContentSessionState seeded with the start position and media quality, and takes a
 * heuristics-state snapshot from the current network history. The context's own fields are all
 * final, so changing playback state lives in that ContentSessionState, which also decides the
 * effective session type through its player bind state.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.QoeEvaluator;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.network.NetworkHistory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.throughput.BandwidthStats;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings("PMD.UnnecessaryConstructor")
public class ContentSessionContext {

    private final VideoSpecification mVideoSpec;
    private final AudioVideoUrls mAudioVideoUrls;
    private final ContentSessionType mSessionType;
    private final Manifest mManifest;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final StreamSelections mStreamSelections;
    /**
     * getMaxResolution returns the last entry of this array as the maximum, so the order of the
     * array given at construction matters.
     */
    private final VideoResolution[] mResolutions;
    private final PlayableContent mContent;
    /**
     * Built by the constructor rather than passed in, so each context owns a fresh state object
     * holding play position, media quality and player bind state.
     */
    private final ContentSessionState mState;
    private final Heuristics mHeuristics;
    private final File mStoragePath;
    /**
     * A one-time snapshot taken at construction; null when no NetworkHistoryManager was given or
     * it has no current history.
     */
    private final ByteBuffer mHeuristicsState;
    private final ContentUrlSelector mContentUrlSelector;
    private final BandwidthStats mBandwidthStats;
    private final PlaybackEventReporter mPlaybackEventReporter;
    private final QualityLevelClamper mClamper;
    private final QoeEvaluator mQoeEvaluator;
    /**
     * Fixed at construction; create derives it from the manifest, while callers of the constructor
     * supply it directly.
     */
    private final boolean mIsManifestRefreshEnabledForLive;

    /**
     * Creates a context, deciding whether manifest refresh is enabled for live playback.
     *
     * @param content is the target content to be displayed in the player.
     * @param spec is the video spec describing what content needs to be downloaded and/or streamed.
     * @param sessionType is the type of the session.
     * @param manifest is the manifest parsed on the client.
     * @param audioVideoUrls is the obtained content url.
     * @param streamSelections is the selection of stream for each profiles.
     * @param videoResolutions is the video resolutions available for this session.
     * @param config is the user configurations for the session.
     * @param heuristics is the heuristics instance for this session.
     * @param manifestAcquiryStopwatch is the stop watch measuring manifest acquiry time.
     * @param liveStreamingPlaybackConfig is the user configuration for live streaming playback.
     * @param storagePath is the path for download.
     * @param networkHistoryManager gives access to network state of past.
     * @param liveWindowDuration is the live window duration.
     * @param bandwidthStats is the instance of bandwidth stats.
     * @param contentUrlSelector is the instance of ContentUrlSelector for this playback.
     * @param playbackEventReporter which sends events related to playback.
     * @param clamper which clamps the quality levels.
     * @param playerBindState is the current player bind state
     * @param qoeEvaluator is the QoE evaluator for this playback.
     */
    @SuppressWarnings("PMD.ExcessiveParameterList")
    public static ContentSessionContext create(
            @Nonnull final PlayableContent content,
            @Nonnull final VideoSpecification spec,
            @Nonnull final ContentSessionType sessionType,
            @Nonnull final Manifest manifest,
            @Nonnull final AudioVideoUrls audioVideoUrls,
            @Nonnull final StreamSelections streamSelections,
            @Nonnull final VideoResolution[] videoResolutions,
            @Nonnull final SmoothStreamingPlaybackConfig config,
            @Nullable final Heuristics heuristics,
            @Nonnull final Stopwatch manifestAcquiryStopwatch,
            @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
            @Nullable final File storagePath,
            @Nullable NetworkHistoryManager networkHistoryManager,
            @Nullable final LiveWindowDuration liveWindowDuration,
            @Nonnull final BandwidthStats bandwidthStats,
            @Nullable ContentUrlSelector contentUrlSelector,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nonnull final QualityLevelClamper clamper,
            @Nonnull final PlayerBindState playerBindState,
            @Nonnull final QoeEvaluator qoeEvaluator) {

        // A manifest with no periodic updates yields 0 here, which the check below treats as
        // refresh being off.
        long minUpdatePeriodInMs = manifest.getMinimumUpdatePeriod().getTotalMilliseconds();
        long minPeriodToEnableManifestRefreshThresholdMillis = config.getMinUpdatePeriodToEnableManifestRefreshThresholdMillis();

        // Refresh is on only for a live spec whose update period is positive and strictly below
        // the configured threshold. For example, a period of 2000 ms against a threshold of 10000
        // ms gives true; a period of 0 or 10000 ms gives false; any non-live spec gives false
        // whatever the period.
        boolean isManifestRefreshEnabledForLive = spec.isLiveStream() && minUpdatePeriodInMs > 0 && minUpdatePeriodInMs < minPeriodToEnableManifestRefreshThresholdMillis;

        return new ContentSessionContext(content,
                                         spec,
                                         sessionType,
                                         manifest,
                                         audioVideoUrls,
                                         streamSelections,
                                         videoResolutions,
                                         config,
                                         heuristics,
                                         manifestAcquiryStopwatch,
                                         liveStreamingPlaybackConfig,
                                         storagePath,
                                         networkHistoryManager,
                                         liveWindowDuration,
                                         bandwidthStats,
                                         contentUrlSelector,
                                         playbackEventReporter,
                                         clamper,
                                         playerBindState,
                                         qoeEvaluator,
                                         isManifestRefreshEnabledForLive);

    }

    /**
     * Creates a context with an already computed manifest refresh flag; see {@link #create}.
     */
    @SuppressWarnings("PMD.ExcessiveParameterList")
    public ContentSessionContext(
            @Nonnull final PlayableContent content,
            @Nonnull final VideoSpecification spec,
            @Nonnull final ContentSessionType sessionType,
            @Nonnull final Manifest manifest,
            @Nonnull final AudioVideoUrls audioVideoUrls,
            @Nonnull final StreamSelections streamSelections,
            @Nonnull final VideoResolution[] videoResolutions,
            @Nonnull final SmoothStreamingPlaybackConfig config,
            @Nullable final Heuristics heuristics,
            @Nonnull final Stopwatch manifestAcquiryStopwatch,
            @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
            @Nullable final File storagePath,
            @Nullable NetworkHistoryManager networkHistoryManager,
            @Nullable final LiveWindowDuration liveWindowDuration,
            @Nonnull final BandwidthStats bandwidthStats,
            @Nullable ContentUrlSelector contentUrlSelector,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nonnull final QualityLevelClamper clamper,
            @Nonnull final PlayerBindState playerBindState,
            @Nonnull final QoeEvaluator qoeEvaluator,
            final boolean isManifestRefreshEnabledForLive
            ) {

        // Each required argument is checked before ContentSessionState is built, so a null fails
        // here with a NullPointerException naming the argument. Heuristics, storage path, network
        // history manager, live window duration and URL selector are not checked and may be null.
        mBandwidthStats = Preconditions.checkNotNull(bandwidthStats, "bandwidthStats");
        mContent = Preconditions.checkNotNull(content, "content");
        mVideoSpec = Preconditions.checkNotNull(spec, "spec cannot be null.");
        mSessionType = Preconditions.checkNotNull(sessionType, "sessionType cannot be null.");
        mManifest = Preconditions.checkNotNull(manifest, "manifest cannot be null.");
        mAudioVideoUrls = Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls cannot be null.");
        mStreamSelections = Preconditions.checkNotNull(streamSelections, "streamSelections cannot be null.");
        mResolutions = Preconditions.checkNotNull(videoResolutions, "videoResolutions cannot be null.");
        mConfig = Preconditions.checkNotNull(config, "smoothStreamingPlaybackConfig cannot be null.");
        // The stopwatch is checked but not stored on the context; it is only handed to
        // ContentSessionState below.
        Preconditions.checkNotNull(manifestAcquiryStopwatch, "manifestAcquiryStopwatch cannot be null.");
        Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        // The live future buffer size is computed from the live config with the heuristics passed
        // in, which may be null at this point.
        mState = new ContentSessionState(spec,
                                         manifest,
                                         manifestAcquiryStopwatch,
                                         liveStreamingPlaybackConfig,
                                         liveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(heuristics),
                                         liveWindowDuration,
                                         playerBindState);
        // Seeds the play position from the spec's start time, converted to nanoseconds, so the
        // session starts where the spec asks rather than at zero.
        mState.setPlayPositionInNanos(spec.getStartTime().getTotalNanoSeconds());
        mState.setMediaQuality(spec.getMediaQuality());

        mHeuristics = heuristics;
        mStoragePath = storagePath;

        // Both the manager and its current history may be missing; either case leaves the
        // heuristics state null instead of throwing.
        if (networkHistoryManager != null) {
            NetworkHistory networkHistory = networkHistoryManager.getCurrentNetworkHistory();
            mHeuristicsState = (networkHistory != null) ? networkHistory.getHeuristicsState() : null;
        } else {
            mHeuristicsState = null;
        }
        mContentUrlSelector = contentUrlSelector;
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mClamper = Preconditions.checkNotNull(clamper, "clamper");
        mQoeEvaluator = Preconditions.checkNotNull(qoeEvaluator, "qoeEvaluator");
        mIsManifestRefreshEnabledForLive = isManifestRefreshEnabledForLive;
    }

    @Nonnull
    public SmoothStreamingPlaybackConfig getConfig() {
        return mConfig;
    }

    public PlayableContent getContent() {
        return mContent;
    }

    @Nonnull
    public Manifest getManifest() {
        return mManifest;
    }

    @Nonnull
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    /**
     * Returns only the first entry of the content URL list; an empty list makes List.get(0) throw
     * IndexOutOfBoundsException.
     */
    @Deprecated
    public ContentUrl getContentUrl() {
        return mAudioVideoUrls.getContentUrls().get(0);
    }

    @Nonnull
    public AudioFormat getAudioFormat() {
        return mVideoSpec.getAudioFormat();
    }

    @Nonnull
    public ContentSessionType getSessionType() {
        return mSessionType;
    }

    @Nonnull
    public ContentSessionType getEffectiveSessionType() {
        // A LIVE_CACHE session that the state reports as bound to a player acts as STREAMING; an
        // unbound LIVE_CACHE session and every other type report their declared type unchanged.
        if (mSessionType == ContentSessionType.LIVE_CACHE && mState.isBoundToPlayer()) {
            return ContentSessionType.STREAMING;
        } else {
            return mSessionType;
        }
    }

    /**
     * The bind state is kept in ContentSessionState, the same object getEffectiveSessionType asks
     * through isBoundToPlayer, so this call can change what that method returns.
     */
    public void notifyPlayerBindStateChanged(@Nonnull final PlayerBindState playerBindState) {
        mState.notifyPlayerBindStateChanged(playerBindState);
    }

    /**
     * Uses the declared session type, not the effective one, so a bound LIVE_CACHE session is
     * still judged by LIVE_CACHE here.
     */
    public boolean isDownload() {
        return getSessionType().isDownload();
    }

    @Nonnull
    public StreamSelections getStreamSelections() {
        return mStreamSelections;
    }

    @Nullable
    public Heuristics getHeuristics() {
        return mHeuristics;
    }

    @Nullable
    public ByteBuffer getHeuristicsState() {
        return mHeuristicsState;
    }

    @Nonnull
    public ContentSessionState getState() {
        return mState;
    }

    @Nonnull
    public VideoSpecification getSpecification() {
        return mVideoSpec;
    }

    /**
     * Get the duration of the content.
     */
    public TimeSpan getDuration() {
        // The live check comes first, so a live spec gets MAX_VALUE even when the session type is
        // CONTENT_CACHE.
        if(mVideoSpec.isLiveStream()) {
            // Live streams have no fixed duration.
            return TimeSpan.MAX_VALUE;
        }

        // CONTENT_CACHE sessions take their duration from the video spec; every other non-live
        // type uses the duration parsed from the manifest.
        return mSessionType.equals(ContentSessionType.CONTENT_CACHE) ? mVideoSpec.getDuration()
                                                                     : mManifest.getDuration();
    }

    public VideoResolution[] getAvailableResolutions() {
        return mResolutions;
    }

    @Nonnull
    public VideoResolution getMaxResolution() {
        // An empty resolution array fails here with IllegalArgumentException instead of an index
        // error on the next line.
        Preconditions.checkArgument(mResolutions.length > 0, "No ABR streams in given video adaptation set");
        return mResolutions[mResolutions.length - 1];
    }

    /**
     * Get a string format of the content session context. Used to identify which session the context belongs to.
     */
    @Override
    public String toString() {
        // The session id comes from the first content URL, so this depends on the URL list being
        // non-empty just as getContentUrl does.
        return String.format("title: %s, sessionType: %s, sessionId: %s", getContent().getUniqueIdentifier(),
                getSessionType(), mAudioVideoUrls.getContentUrls().get(0).getSessionId());
    }

    @Nullable
    public File getStoragePath() {
        return mStoragePath;
    }

    @Nonnull
    public BandwidthStats getBandwidthStats() {
        return mBandwidthStats;
    }

    @Nullable
    public ContentUrlSelector getContentUrlSelector() {
        return mContentUrlSelector;
    }

    @Nonnull
    public PlaybackEventReporter getPlaybackEventReporter() {
        return mPlaybackEventReporter;
    }

    @Nonnull
    public QualityLevelClamper getClamper() {
        return mClamper;
    }

    @Nonnull
    public QoeEvaluator getQoeEvaluator() {
        return mQoeEvaluator;
    }

    /**
     * This reflects the value computed once in create or passed to the constructor; it does not
     * track later manifest updates.
     */
    public boolean isManifestRefreshEnabledForLive() {
        return mIsManifestRefreshEnabledForLive;
    }

}
