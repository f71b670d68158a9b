/*
 * Keeps one session's mutable reporting state behind this object's lock: most methods are
 * synchronized, while the session identity getters delegate without locking. Timed events flow
 * through two maps: timedEventStart records a start per type in mOpenEvents, and timedEventEnd
 * removes it, measures the elapsed time and adds it to mTotalMillis. Pause, buffer, seek, error
 * and shift counts go to mPrimitiveSessionContext. The two build methods then copy this state into
 * a MetricsBuilder, with buildSessionMetrics reading the summed buffering time and the still-open
 * PLAY start. An end without a matching start is ignored, so callers must start an event before
 * ending it.
 */
package com.amazon.avod.qos.model.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.capability.BatteryInfo;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.QosClientContext;
import com.google.common.base.Preconditions;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state that the QoS reporters of one playback (or download) share: the client, device and streaming session
 * data that every metric carries, the timed events in progress (start-up, pauses, seeks, buffering ...) and the
 * counters the session metrics report.
 */
public class ReporterContext {
    /**
     * Events timed from a start call to an end call. Each end gives the time since the matching start.
     */
    public enum TimedEventType {
        /**
         * Only one start per type can be open at a time, because the open events map is keyed by
         * this type.
         */
        START, PLAY, PAUSE, BUFFER, SEEK, HDMI, DOLBYDIGITAL
    }

    /**
     * Start of a timed event: when it was reported (may be null) and where the playback was.
     */
    private static final class TimedEventStart {
        /**
         * Null when the start call had no report time; the matching end then measures with
         * playback times instead.
         */
        final TimeSpan mReportTime;
        final TimeSpan mPlaybackTime;

        TimedEventStart(@Nullable final TimeSpan reportTime, @Nonnull final TimeSpan playbackTime) {
            mReportTime = reportTime;
            mPlaybackTime = playbackTime;
        }
    }

    private final QoSConfig mConfig;
    private final ExecutorService mExecutor;
    private final QosCommonMetricsContext mCommonMetricsContext;
    private final QosClientContext mClientContext;
    /**
     * Created by the factory when this context is built; the counters and the primitive session id
     * are read from it.
     */
    private final PrimitiveSessionContext mPrimitiveSessionContext = PrimitiveSessionContext.FACTORY.createContext();

    /**
     * Holds at most one pending start per type; a second start of the same type before its end
     * replaces the first, and the earlier start time is lost.
     */
    private final Map<TimedEventType, TimedEventStart> mOpenEvents = new EnumMap<>(TimedEventType.class);
    /**
     * Holds the summed milliseconds of ended events per type; a type is absent until its first
     * end, and readers treat absence as 0.
     */
    private final Map<TimedEventType, Long> mTotalMillis = new EnumMap<>(TimedEventType.class);
    /**
     * Keyed by tag name, so setting a tag whose name already exists replaces it but keeps the
     * position where that name was first inserted.
     */
    private final Map<String, QosReportingTag<?>> mReportingTags = new LinkedHashMap<>();
    /**
     * Stays ZERO until the first SEEK start, then holds the playback position of the latest one.
     */
    private TimeSpan mSeekStartTime = TimeSpan.ZERO;

    private boolean mPlaybackStarted = false;
    private boolean mDownloadStarted = false;
    private float mDownloadPercentage = 0;
    private DeliveryType mDeliveryType;
    private TimeSpan mVideoDuration;
    private String mAudioLanguage;
    private String mCdnName;
    private String mCdnHost;
    private String mCdnId;
    private String mCdnDetail;
    private String mPlaybackAuthority;
    private String mHeuristicsSettingsId;
    private BatteryInfo mBatteryInfo;
    /**
     * These three are boxed so they stay null until set, and the metric then gets null rather than
     * 0.
     */
    private Integer mResolutionWidth;
    private Integer mResolutionHeight;
    private Long mCurrentBitrateKbps;
    /**
     * Counts only reports whose severity is not NONE.
     */
    private int mPerformanceEventCount = 0;
    /**
     * Non-null exactly while an audio track switch is in progress; the start and finish methods
     * below set and clear it.
     */
    private StreamSwitchContext mStreamSwitchContext;
    private AudioAdaptationSetSwitchContext mAudioAdaptationSetSwitchContext;

    public ReporterContext(@Nonnull final QoSConfig config, @Nonnull final ExecutorService executor,
            @Nonnull final QosCommonMetricsContext commonMetricsContext, @Nonnull final QosClientContext clientContext) {
        mConfig = Preconditions.checkNotNull(config, "config");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mCommonMetricsContext = Preconditions.checkNotNull(commonMetricsContext, "commonMetricsContext");
        mClientContext = Preconditions.checkNotNull(clientContext, "clientContext");
        // Taken from the video spec here, and setVideoDuration may replace it later; if the spec
        // gives null, the session metric reports no event duration.
        mVideoDuration = clientContext.getVideoSpec().getDuration();
    }

    // ----- timed events -----

    public synchronized void timedEventStart(@Nonnull final TimedEventType type, @Nullable final TimeSpan reportTime,
            @Nonnull final TimeSpan playbackTime) {
        // Replaces any open start of this type without ending it.
        mOpenEvents.put(type, new TimedEventStart(reportTime, playbackTime));
        // Pauses and buffers are counted when they start, so an event that never ends is still
        // counted.
        switch (type) {
            case PAUSE:
                mPrimitiveSessionContext.incrementPauseCount();
                break;
            case BUFFER:
                mPrimitiveSessionContext.incrementBufferCount();
                break;
            case SEEK:
                // Kept apart from the open entry because timedEventEnd removes that entry, and
                // this value must stay readable after the seek ends.
                mSeekStartTime = playbackTime;
                break;
            default:
                break;
        }
    }

    /**
     * Ends a timed event.
     *
     * @return the time since its start (report times when both calls give one, else playback times), or null when
     * the event was not started.
     */
    @Nullable
    public synchronized TimeSpan timedEventEnd(@Nonnull final TimedEventType type, @Nullable final TimeSpan reportTime,
            @Nonnull final TimeSpan playbackTime) {
        // Removing the entry means a repeated end with no new start returns null and adds nothing
        // to the totals.
        final TimedEventStart start = mOpenEvents.remove(type);
        if (start == null) {
            return null;
        }
        // Example: start at report 10s and playback 100s, end at report 12.5s and playback 101s
        // gives 2500 ms; if either report time is null, the result is 1000 ms from playback times.
        final TimeSpan duration = (reportTime != null && start.mReportTime != null)
                ? TimeSpan.difference(reportTime, start.mReportTime)
                : TimeSpan.difference(playbackTime, start.mPlaybackTime);
        final Long total = mTotalMillis.get(type);
        // Example: two buffering events of 400 ms and 600 ms leave 1000 ms under BUFFER.
        mTotalMillis.put(type, (total == null ? 0 : total) + duration.getTotalMilliseconds());
        if (type == TimedEventType.SEEK) {
            // Compares the end position with the seek's start position; a seek that ends where it
            // began counts as forward.
            if (playbackTime.greaterThanEquals(start.mPlaybackTime)) {
                mPrimitiveSessionContext.incrementSeekForwardCount();
            } else {
                mPrimitiveSessionContext.incrementSeekBackwardsCount();
            }
        }
        return duration;
    }

    /**
     * @return where the playback was when the last seek started (zero before any seek).
     */
    @Nonnull
    public synchronized TimeSpan getSeekStartTime() {
        return mSeekStartTime;
    }

    /**
     * @return the milliseconds played from the start of playback up to {@code playbackTime}; 0 before playback.
     */
    public synchronized long getPlayedDuration(@Nonnull final TimeSpan playbackTime) {
        // Reads the PLAY start without removing it, so this works while playback is open; once
        // PLAY has ended, it returns 0.
        final TimedEventStart play = mOpenEvents.get(TimedEventType.PLAY);
        if (play == null) {
            return 0;
        }
        // Example: PLAY started at 30s and playbackTime is 90s, giving 60000; a playbackTime
        // before the start is clamped to 0.
        return Math.max(0, TimeSpan.difference(playbackTime, play.mPlaybackTime).getTotalMilliseconds());
    }

    // ----- metrics -----

    public void buildCommonMetrics(@Nonnull final MetricsBuilder builder) {
        // Delegates with immediateUpdate set to false.
        buildCommonMetrics(builder, false);
    }

    /**
     * Adds the client, device and streaming session data to a metric.
     */
    public synchronized void buildCommonMetrics(@Nonnull final MetricsBuilder builder, final boolean immediateUpdate) {
        // Fills the builder from the common context, then the primitive session context, then this
        // object's own fields.
        mCommonMetricsContext.buildCommonMetrics(builder);
        mPrimitiveSessionContext.buildCommonMetrics(builder);
        // The delivery type is reported by its reporting name, and the tag map is copied so later
        // setReportingTag calls do not change a metric already built; with no tags, it passes null
        // rather than an empty map.
        builder.titleId(getTitleId())
                .asin(mClientContext.getUniqueVideoName())
                .userWatchSessionId(mClientContext.getUserWatchSessionId())
                .deliveryType(mDeliveryType == null ? null : mDeliveryType.getReportingName())
                .language(mAudioLanguage)
                .clientWidth(mResolutionWidth)
                .clientHeight(mResolutionHeight)
                .streamingBitRate(mCurrentBitrateKbps)
                .customTags(mReportingTags.isEmpty() ? null : new LinkedHashMap<>(mReportingTags));
    }

    /**
     * Adds the session totals up to {@code endTime} (a playback time) to a metric.
     */
    public synchronized void buildSessionMetrics(@Nonnull final MetricsBuilder builder, @Nonnull final TimeSpan endTime) {
        // Calling getPlayedDuration here is allowed because Java locks are reentrant and this
        // method already holds the same lock.
        mPrimitiveSessionContext.buildSessionMetrics(builder);
        final Long buffering = mTotalMillis.get(TimedEventType.BUFFER);
        // Buffering is 0 when no buffer event has ended; time streamed is 0 unless a PLAY start is
        // still open.
        builder.timeSpentBuffering(buffering == null ? 0 : buffering)
                .millisecondsStreamed(getPlayedDuration(endTime))
                .eventDuration(mVideoDuration == null ? null : mVideoDuration.getTotalMilliseconds());
    }

    // ----- session data -----

    public synchronized void setPlaybackStarted(final boolean started) {
        mPlaybackStarted = started;
    }

    public synchronized boolean getPlaybackStarted() {
        return mPlaybackStarted;
    }

    public synchronized void setDownloadStarted(final boolean started) {
        mDownloadStarted = started;
    }

    public synchronized boolean getDownloadStarted() {
        return mDownloadStarted;
    }

    public synchronized void setDownloadPercentage(final float percentage) {
        mDownloadPercentage = percentage;
    }

    public synchronized float getDownloadPercentage() {
        return mDownloadPercentage;
    }

    public synchronized void setDeliveryType(@Nonnull final DeliveryType deliveryType) {
        // checkNotNull throws NullPointerException on null, so the delivery type cannot be cleared
        // once set.
        mDeliveryType = Preconditions.checkNotNull(deliveryType, "deliveryType");
    }

    @Nullable
    public synchronized DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    public synchronized void setVideoDuration(@Nonnull final TimeSpan duration) {
        mVideoDuration = Preconditions.checkNotNull(duration, "duration");
    }

    public synchronized void setAudioLanguage(@Nullable final String audioLanguage) {
        mAudioLanguage = audioLanguage;
    }

    public synchronized void setReportingTag(@Nonnull final QosReportingTag<?> tag) {
        // Uses the tag's own name as the key, replacing any earlier tag with that name.
        mReportingTags.put(tag.getName(), tag);
    }

    public synchronized void setCdnInfo(@Nullable final String cdnName, @Nullable final String cdnHost,
            @Nullable final String cdnId, @Nullable final String cdnDetail) {
        mCdnName = cdnName;
        mCdnHost = cdnHost;
        mCdnId = cdnId;
        mCdnDetail = cdnDetail;
    }

    @Nullable
    public synchronized String getCdnName() {
        return mCdnName;
    }

    /**
     * @return the host the content comes from (the CDN host given with the CDN).
     */
    @Nullable
    public synchronized String getOrigin() {
        // Returns the cdnHost argument of the last setCdnInfo call.
        return mCdnHost;
    }

    public synchronized void setPlaybackAuthorityInfo(@Nullable final String authorityScheme) {
        mPlaybackAuthority = authorityScheme;
    }

    public synchronized void setHeuristicsSettingsId(@Nullable final String settingsId) {
        mHeuristicsSettingsId = settingsId;
    }

    @Nullable
    public synchronized String getHeuristicsSettingsId() {
        return mHeuristicsSettingsId;
    }

    public synchronized void setBatteryInfo(@Nullable final BatteryInfo batteryInfo) {
        mBatteryInfo = batteryInfo;
    }

    @Nullable
    public synchronized BatteryInfo getBatteryInfo() {
        return mBatteryInfo;
    }

    public synchronized void setResolution(final int width, final int height) {
        // The ints are boxed here, so the width and height stop being null once this is called.
        mResolutionWidth = width;
        mResolutionHeight = height;
    }

    public synchronized void updateCurrentBitrateKbps(final long bitrateKbps) {
        mCurrentBitrateKbps = bitrateKbps;
    }

    public synchronized void setInitialPlaybackIndexSeconds(final long seconds) {
        mPrimitiveSessionContext.setInitialPlaybackIndexSeconds(seconds);
    }

    public synchronized void setFinalPlaybackIndexSeconds(final long seconds) {
        mPrimitiveSessionContext.setFinalPlaybackIndexSeconds(seconds);
    }

    public synchronized void updatePerformanceData(final int droppedFrames, final int totalDroppedFrames,
            final double frameRate) {
        mPrimitiveSessionContext.updatePerformanceData(droppedFrames, totalDroppedFrames, frameRate);
    }

    public synchronized void incrementPerfCount(@Nonnull final PlaybackPerformanceReport.PlaybackPerformanceSeverity severity) {
        // NONE reports are ignored, so the count covers only reports with a real severity.
        if (severity != PlaybackPerformanceReport.PlaybackPerformanceSeverity.NONE) {
            mPerformanceEventCount++;
        }
    }

    public synchronized int getPerformanceEventCount() {
        return mPerformanceEventCount;
    }

    public synchronized void incrementErrorCount() {
        mPrimitiveSessionContext.incrementErrorCount();
    }

    public synchronized void incrementUpshiftCount() {
        mPrimitiveSessionContext.incrementUpshiftCount();
    }

    public synchronized void incrementDownshiftCount() {
        mPrimitiveSessionContext.incrementDownshiftCount();
    }

    // ----- audio switches -----

    public synchronized void startAudioTrackSwitching(@Nonnull final StreamSwitchContext switchContext) {
        // Replaces any switch already in progress; isAudioTrackSwitching stays true until
        // finishAudioTrackSwitch clears this.
        mStreamSwitchContext = Preconditions.checkNotNull(switchContext, "switchContext");
    }

    public synchronized boolean isAudioTrackSwitching() {
        return mStreamSwitchContext != null;
    }

    @Nullable
    public synchronized StreamSwitchContext getStreamSwitchContext() {
        return mStreamSwitchContext;
    }

    public synchronized void finishAudioTrackSwitch() {
        mStreamSwitchContext = null;
    }

    public synchronized void startAudioAdaptationSetSwitching(@Nonnull final AudioAdaptationSetSwitchContext switchContext) {
        // Same pattern as the track switch: non-null from start to finish, and a second start
        // replaces the first context.
        mAudioAdaptationSetSwitchContext = Preconditions.checkNotNull(switchContext, "switchContext");
    }

    public synchronized boolean isAudioAdaptationSetSwitching() {
        return mAudioAdaptationSetSwitchContext != null;
    }

    @Nullable
    public synchronized AudioAdaptationSetSwitchContext getAudioAdaptationSetSwitchContext() {
        return mAudioAdaptationSetSwitchContext;
    }

    public synchronized void finishAudioAdaptationSetSwitching() {
        mAudioAdaptationSetSwitchContext = null;
    }

    // ----- identity of the session -----

    @Nonnull
    public String getPrimitiveSessionId() {
        // Not synchronized; it reads through to the primitive session context without taking this
        // object's lock.
        return mPrimitiveSessionContext.getPrimitiveSessionId();
    }

    @Nullable
    public String getApplicationSessionId() {
        return mCommonMetricsContext.getApplicationSessionId();
    }

    @Nonnull
    public String getUserWatchSessionId() {
        return mClientContext.getUserWatchSessionId();
    }

    @Nullable
    public String getTitleId() {
        // Read from the client's video spec on each call, not cached.
        return mClientContext.getVideoSpec().getTitleId();
    }

    @Nullable
    public ContentType getContentType() {
        return mClientContext.getVideoSpec().getContentType();
    }

    /**
     * The URL set is not known to the reporters' shared state: the reporters that know one pass it with their
     * metric.
     */
    @Nullable
    public String getUrlSetId() {
        return null;
    }

    /**
     * @return "Trailer" or "Feature" for a playback, "Download" for a content download.
     */
    @Nonnull
    public String getPlaybackType() {
        // Downloads are checked first, so the trailer flag is consulted only for a playback.
        if (!mClientContext.isPlayback()) {
            return "Download";
        }
        return mClientContext.getVideoSpec().isTrailer() ? "Trailer" : "Feature";
    }
}
