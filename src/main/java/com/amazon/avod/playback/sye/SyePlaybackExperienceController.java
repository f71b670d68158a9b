/*
 * Maps the generic playback controller calls onto a Sye player and the holders that track its
 * state. Quality and resolution changes go into BitrateFilter, and its result is pushed to the
 * player as a preferred bitrate range starting at 0. Audio and subtitle calls become language
 * selection and closed-caption toggling. The live window and live event info are derived from the
 * timeline holder and the current CDN, and layout goes through the view holder. Many calls are
 * no-ops, return fixed values or throw UnsupportedOperationException. The mutable state is the
 * last computed video region and a live event info that is cached after its first computation.
 */
package com.amazon.avod.playback.sye;

import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoRegionBuilder;
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.config.PlaybackDebugOverride;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.playback.sye.listeners.AudioTracksHolder;
import com.amazon.avod.playback.sye.listeners.SubtitleTracksHolder;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.playback.sye.listeners.VideoTracksHolder;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.SyeFrontend;
import com.valvovik.sye.syeClient.SyeSystem;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An SYE implementation of {@link PlaybackExperienceController}.
 *
 * <p>Some operations are not supported such as restart.
 */
public class SyePlaybackExperienceController implements PlaybackExperienceController {
    /**
     * Zero-sized region that is reported until setVideoRegion succeeds.
     */
    private static final VideoRegion DEFAULT_VIDEO_REGION = new VideoRegion(0, 0, 0, 0);

    private final ISyePlayer mPlayer;
    private final SyeCdnSelector mSyeCdnSelector;
    private final AloysiusReporterHolder mAloysiusReporterHolder;
    private final AudioTracksHolder mAudioTracksHolder;
    private final BitrateFilter mBitrateFilter;
    private final SyeViewHolder mViewHolder;
    private final TimeShiftPolicy mTimeShiftPolicy;
    private final SyeConfig mSyeConfig;
    private final PlaybackDebugOverride mOverride;

    private final VideoTracksHolder mVideoTracksHolder;
    private final SubtitleTracksHolder mSubtitleTracksHolder;
    private final SyeTimelineHolder mTimelineHolder;

    private VideoRegion mVideoRegion = DEFAULT_VIDEO_REGION;

    /**
     * Computed on the first getLiveEventInfo call and then reused; it is never reset.
     */
    private LiveEventInfo mLiveEventInfo = null;

    SyePlaybackExperienceController(
            @Nonnull final ISyePlayer player,
            @Nonnull final SyeCdnSelector syeCdnSelector,
            @Nonnull final AloysiusReporterHolder aloysiusReporterHolder,
            @Nonnull final AudioTracksHolder audioTracksHolder,
            @Nonnull final VideoTracksHolder videoTracksHolder,
            @Nonnull final SubtitleTracksHolder subtitleTracksHolder,
            @Nonnull final SyeViewHolder viewHolder,
            @Nonnull final SyeTimelineHolder timelineHolder,
            @Nonnull final TimeShiftPolicy timeShiftPolicy,
            @Nonnull final BitrateFilter bitrateFilter,
            @Nonnull final SyeConfig syeConfig) {
        // Supplies the shared PlaybackDebugOverride instance. The bitrate filter moves to the last
        // position in the delegated parameter order.
        this(player, syeCdnSelector, aloysiusReporterHolder, audioTracksHolder, videoTracksHolder, subtitleTracksHolder, viewHolder, timelineHolder,
                timeShiftPolicy, syeConfig, PlaybackDebugOverride.getInstance(), bitrateFilter);
    }

    SyePlaybackExperienceController(
            @Nonnull final ISyePlayer player,
            @Nonnull final SyeCdnSelector syeCdnSelector,
            @Nonnull final AloysiusReporterHolder aloysiusReporterHolder,
            @Nonnull final AudioTracksHolder audioTracksHolder,
            @Nonnull final VideoTracksHolder videoTracksHolder,
            @Nonnull final SubtitleTracksHolder subtitleTracksHolder,
            @Nonnull final SyeViewHolder viewHolder,
            @Nonnull final SyeTimelineHolder timelineHolder,
            @Nonnull final TimeShiftPolicy timeShiftPolicy,
            @Nonnull final SyeConfig syeConfig,
            @Nonnull final PlaybackDebugOverride override,
            @Nonnull final BitrateFilter bitrateFilter) {
        mPlayer = Preconditions.checkNotNull(player, "player");
        mSyeCdnSelector = Preconditions.checkNotNull(syeCdnSelector, "syeCdnSelector");
        mAloysiusReporterHolder = Preconditions.checkNotNull(aloysiusReporterHolder, "aloysiusReporterHolder");
        mAudioTracksHolder = Preconditions.checkNotNull(audioTracksHolder, "audioTracksHolder");
        mViewHolder = Preconditions.checkNotNull(viewHolder, "viewHolder");
        mVideoTracksHolder = Preconditions.checkNotNull(videoTracksHolder, "videoTracksHolder");
        mSubtitleTracksHolder = Preconditions.checkNotNull(subtitleTracksHolder, "subtitleTracksHolder");
        mTimelineHolder = Preconditions.checkNotNull(timelineHolder, "timelineHolder");
        mTimeShiftPolicy = Preconditions.checkNotNull(timeShiftPolicy, "timeShiftPolicy");
        mSyeConfig = Preconditions.checkNotNull(syeConfig, "syeConfig");
        mOverride = Preconditions.checkNotNull(override, "override");
        mBitrateFilter = Preconditions.checkNotNull(bitrateFilter, "bitrateFilter");
    }

    /**
     * This call should be interpreted as "change media quality cap" in sye player.
     *
     * @param mediaQuality The quality cap for the media playback. If there is a higher other constraint on max bitrate,
     *                     such as max resolution, this parameter will have no effect.
     */
    @Override
    public void changeMediaQuality(@Nonnull final MediaQuality mediaQuality) {
        // The cap must be stored before getMaxBitrate reads it. getMaxBitrate throws an
        // IllegalStateException if video tracks are not yet loaded.
        mBitrateFilter.setQualityCap(mediaQuality);
        final int maxBitrate = mBitrateFilter.getMaxBitrate();
        // A lower bound of 0 leaves only the upper limit in effect.
        mPlayer.setPreferredBitrateFiltering(0, maxBitrate);
        DLog.logf("set bitrate cap at %s because media quality is set as %s", maxBitrate, mediaQuality);
    }

    @Override
    public void changeMaxResolution(@Nonnull final VideoResolution.ResolutionBand resolutionBand) {
        // This cap is combined with the configured high-frame-rate cap inside BitrateFilter, so
        // raising it cannot exceed that configured band.
        mBitrateFilter.setDisplayResolutionCap(resolutionBand);
        final int maxBitrate = mBitrateFilter.getMaxBitrate();
        mPlayer.setPreferredBitrateFiltering(0, maxBitrate);
        DLog.logf("set bitrate cap at %s because resolution band is set at %s", maxBitrate, resolutionBand);
    }

    @Override
    public void changeAudio(
            @Nullable final String trackId,
            @Nullable final AudioFormat format,
            @Nullable final String language,
            final boolean dvr) {
        // A null track id returns without touching the player. Format, language and dvr are not
        // used.
        if (null == trackId) {
            DLog.logf("Ignore changeAudio request because audioTrackId is null");
            return;
        }

        // The track id is passed to the player as an audio language.
        mPlayer.selectAudioLanguage(trackId);
    }

    /**
     * Restart not supported with SYE player.
     */
    @Override
    public void restart(@Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        throw new UnsupportedOperationException("External restart is not supported for sye player");
    }

    @Override
    public void manuallyTriggerFailover(@Nonnull final FailoverType type) {
        switch (type) {
            case CDN:
                // The selector is switched first, so getCdn returns the newly selected CDN. Its
                // URL and credential build the frontend, which is wrapped in a new system for the
                // player.
                mSyeCdnSelector.switchCdn();
                final SyeCdn cdn = mSyeCdnSelector.getCdn();
                SyeFrontend frontend = new SyeFrontend(cdn.getUrl(), cdn.getCredential());
                SyeSystem system = new SyeSystem(frontend);
                mPlayer.updateSyeSystem(system);

                // Resume playback after updating the sye system
                if (mPlayer.getPlayerState() == SyePlayerState.Playing) {
                    mPlayer.playResume();
                }

                DLog.logf("Switched to sye cdn %s", cdn.getCdnName());
                break;
            default:
                // Every failover type other than CDN throws.
                throw new UnsupportedOperationException("Currently only cdn switching is supported");
        }
    }

    @Override
    @Nonnull
    public Optional<String> getAudioTrackId() {
        // Reports the current audio language as the track id. The Optional is empty while no
        // language is known.
        return Optional.fromNullable(mAudioTracksHolder.getCurrentAudioLanguage());
    }

    @Override
    @Nonnull
    public Optional<String> getLanguage() {
        return Optional.fromNullable(mAudioTracksHolder.getCurrentAudioLanguage());
    }

    @Override
    public void restrictLiveWindowMillis(final long windowMillis) {
    }

    @Override
    public void setWANStreamingStatus(final boolean isStreamingOverWan) {
        // no-op
    }

    @Override
    public void setRestrictPlaybackToBufferedContent(final boolean restrictPlaybackToBufferedContent) {
        // True stops the player. False resumes it unless it is already Playing or Loading, so a
        // stream that is running or starting is not resumed again.
        if (restrictPlaybackToBufferedContent) {
            mPlayer.stop();
        } else if (mPlayer.getPlayerState() != SyePlayerState.Playing
                && mPlayer.getPlayerState() != SyePlayerState.Loading) {
            mPlayer.playResume();
        }
    }

    @Override
    @Nonnull
    public PlaybackZoomLevel getZoomLevel() {
        return PlaybackZoomLevel.NATIVE;
    }

    @Override
    public void setZoomLevel(@Nonnull final PlaybackZoomLevel zoomLevel) {
        // do nothing
    }

    @Override
    public void scaleVolume(final float v) {
        mPlayer.setAudioVolume(v);
    }

    @Override
    @Nonnull
    public Set<String> getAvailableSubtitleLanguageCodes() {
        final String currentAudioLanguage = mAudioTracksHolder.getCurrentAudioLanguage();
        // Throws an IllegalStateException before the audio language is known. The result always
        // holds exactly one code: the current audio language.
        Preconditions.checkState(currentAudioLanguage != null, "current audio language must be nonnull here");
        return Sets.newHashSet(currentAudioLanguage);
    }

    @Override
    public void startSubtitleDownload(final String languageCode) {
        // The language code is ignored; this only switches closed captions on.
        mPlayer.setClosedCaptionsEnabled(true);
    }

    @Override
    public void stopSubtitleDownload() {
        mPlayer.setClosedCaptionsEnabled(false);
    }

    @Override
    public void onSubtitlesCallbackComplete() {
        // no-op
    }

    @Override
    @Nonnull
    public Set<String> getAvailableAudioLanguages() {
        return mAudioTracksHolder.getAudioLanguages();
    }

    @Override
    public void changeAudioLanguage(@Nonnull final String languageCode) {
        mPlayer.selectAudioLanguage(languageCode);
    }

    @Override
    @Nonnull
    public Optional<String> getCurrentAudioLanguage() {
        return Optional.fromNullable(mAudioTracksHolder.getCurrentAudioLanguage());
    }

    @Override
    public long getLiveTimeWindowStartMillis() {
        // The window start is the live position minus the current CDN's DVR duration. For example,
        // a live position of 1,000,000 with a DVR duration of 600,000 gives 400,000.
        return mTimelineHolder.getLivePosUtcMillis() - mSyeCdnSelector.getCdn().getDvrDurationMillis();
    }

    @Override
    public long getLiveTimeWindowEndMillis() {
        // Clamped to at least 1, so the end stays positive when the live position is 0 or
        // negative.
        return Math.max(mTimelineHolder.getLivePosUtcMillis(), 1);
    }

    @Override
    @Nonnull
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException {
        // Always empty; audio tracks are exposed only as languages.
        return ImmutableList.of();
    }

    @Override
    @Nullable
    public TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException {
        return mTimeShiftPolicy;
    }

    @Override
    public void registerSubtitleListener(@Nonnull final SubtitlesListener listener) {
        // just return
    }

    @Override
    public void deregisterSubtitleListener(@Nonnull final SubtitlesListener listener) {
        // just return
    }

    @Override
    @Nonnull
    public ImmutableSet<AudioFormat> getAudioFormatSet() throws IllegalPlayerStateException {
        // Stereo is the only format that is ever reported.
        return ImmutableSet.of(AudioFormat.STEREO);
    }

    @Override
    @Nonnull
    public AudioFormat getCurrentAudioFormat() throws IllegalPlayerStateException {
        return AudioFormat.STEREO;
    }

    @Override
    public void setVideoPlayerInBackground(final boolean inBackground) {
        // no-op
    }

    @Override
    @Nullable
    public PlaybackMediaEventReporters getAloysiusReporter() {
        // The holder throws an IllegalStateException if reporters were never set, so this never
        // returns null.
        return mAloysiusReporterHolder.getMediaEventReporters();
    }

    @Override
    public void setHdrStatus(final boolean supportHDR) {
        // no-op
    }

    @Override
    @Nonnull
    public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
        final List<ISyeVideoTrack> videoTracks = mVideoTracksHolder.getSortedVideoTracks();
        // The last sorted track is taken as the highest resolution. Both resolution fields use it,
        // and the codec is fixed to h264.
        if (videoTracks != null && videoTracks.size() > 0) {
            final ISyeVideoTrack maxTrack = videoTracks.get(videoTracks.size() - 1);
            final VideoResolution maxResolution =
                    new VideoResolution(maxTrack.getWidth(), maxTrack.getHeight(), mVideoTracksHolder.getAspectRatio());
            return new VideoConfig("h264", maxResolution, maxResolution, null, false, false, mVideoTracksHolder.getAspectRatio());
        } else {
            DLog.warnf("Calling getVideoConfig() before stream starts, returning default config.");
            final int maxWidth = mSyeConfig.getMaxContentWidth();
            final int maxHeight = mSyeConfig.getMaxContentHeight();
            // The float cast avoids integer division. For example, 1920 / 1080 gives about 1.778
            // rather than 1.
            final double maxResolutionAspectRatio = ((float) maxWidth) / maxHeight;
            final VideoResolution maxResolution =
                    new VideoResolution(maxWidth, maxHeight, maxResolutionAspectRatio);
            return new VideoConfig("h264", maxResolution, maxResolution, null, false, false, maxResolutionAspectRatio);
        }
    }

    @Override
    public void setVideoRegion(@Nonnull VideoRegionRules videoRegionRules) throws IllegalPlayerStateException {
        final SurfaceView videoView = mViewHolder.getVideoView();
        final RelativeLayout mainLayout = mViewHolder.getParent();
        final SyeClosedCaptionView syeCaptionView = mViewHolder.getSubtitleView();
        // The views may not exist yet, so the call does nothing until all three are available.
        if (videoView == null || syeCaptionView == null || mainLayout == null) {
            DLog.warnf("Sye video view has not been created, ignore this call");
            return;
        }

        final int mainWidth = mainLayout.getMeasuredWidth();
        // Measured sizes are only meaningful after the parent has been laid out; before that they
        // are typically 0.
        final int mainHeight = mainLayout.getMeasuredHeight();

        final float videoAspectRatio = mVideoTracksHolder.getAspectRatio();
        // A negative aspect ratio from the tracks holder means no tracks have been loaded yet.
        if (videoAspectRatio < 0) {
            DLog.warnf("Video tracks have not been loaded, ignore this call");
            return;
        }

        // The rules are resolved against the video aspect ratio and the parent size. The result is
        // stored so that getVideoRegion can report it.
        mVideoRegion =
                VideoRegionBuilder.fromVideoRegionRules(videoRegionRules).build(videoAspectRatio, mainWidth, mainHeight);

        final RelativeLayout.LayoutParams regionParams =
                new RelativeLayout.LayoutParams(mVideoRegion.getWidth(), mVideoRegion.getHeight());
        regionParams.leftMargin = mVideoRegion.getFromLeft();
        regionParams.topMargin = mVideoRegion.getFromTop();

        // The same layout params are applied to the video and caption views, so the captions cover
        // exactly the video region.
        videoView.setLayoutParams(regionParams);
        syeCaptionView.setLayoutParams(regionParams);
    }

    @Override
    @Nonnull
    public VideoRegion getVideoRegion() {
        // mVideoRegion starts as the default, so the fallback only applies if it somehow becomes
        // null.
        return MoreObjects.firstNonNull(mVideoRegion, DEFAULT_VIDEO_REGION);
    }

    @Override
    public void setFailoverZigZagSpeed(final int speed) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<LiveEventInfo> getLiveEventInfo() {
        if (mLiveEventInfo == null) {
            final SyeCdn cdn = mSyeCdnSelector.getCdn();
            // Uses the CDN start time when it is positive; otherwise uses the current timeline
            // position.
            final long startMillis = cdn.getStartUtcMillis() > 0 ?
                    cdn.getStartUtcMillis() : mTimelineHolder.getCurrentPosUtcMillis();
            // Takes the larger of the CDN duration and the elapsed live span. For example, a start
            // of 1000, a live position of 5000 and a duration of 3000 give max(3000, 4000) = 4000.
            final long endMillis = Math.max(cdn.getDurationMillis(), mTimelineHolder.getLivePosUtcMillis() - startMillis);
            // The CDN duration, start and computed value are captured once here. Later timeline or
            // CDN changes do not update the cached info.
            mLiveEventInfo = LiveEventInfo.newLiveEventInfo(cdn.getDurationMillis(), startMillis, endMillis, mOverride, true);
        }
        return Optional.of(mLiveEventInfo);
    }

    @Override
    @Nonnull
    public VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long convertMediaTimeToUTCMillis(final long time) {
        // Media time is already treated as UTC milliseconds, so it is returned unchanged.
        return time;
    }

    @Override
    public boolean isStreamingSubtitlesSupported() {
        // Always reports support, because subtitles come from the player's closed captions.
        return true;
    }
}
