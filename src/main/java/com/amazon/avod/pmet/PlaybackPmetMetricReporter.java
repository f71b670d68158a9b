/*
 * Turns playback events such as session starts, buffering, fatal and component errors, live
 * manifest problems, restarts and timings into counter and timer metrics sent through Profiler.
 * Most event methods null-check their arguments and then walk a fixed ladder of up to three
 * reports. A content-type report is sent whenever the method is not gated off. A CDN/origin report
 * follows only for LIVE content with that flag on. A title-id report needs both that flag and a
 * title-id flag, plus a whitelisted title id. All flags and whitelists are read once from
 * PlaybackPmetReportingConfig, when the shared instance is built lazily by getInstance.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.PlaybackVoiceControls;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.metrics.pmet.util.ToggleAction;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports performance metrics for video playback, from mid-stream issues, to mid-stream mode switches, to over-all
 * error metrics.
 *
 * Metrics are reported with a ContentType pivot; CDN and Origin pivots (and, where enabled and whitelisted,
 * a title id pivot) are added for LIVE content when the feature is turned on.
 */
public class PlaybackPmetMetricReporter {

    static final ReportableString UNAVAILABLE_REPORTABLE_STRING =
            new ReportableString("", ImmutableSet.<String>of(), "Unavailable");
    /**
     * Used as the empty resolution suffix when the title-id timer name is built in
     * reportTimerMetric.
     */
    static final String EMPTY_STRING = "";
    static final String NON_WHITELISTED_VALUE = "Other";

    /**
     * These flags are read from the config at construction and are final, so a config change after
     * the singleton exists has no effect here. The buffering, ad, subtitle-error and
     * subtitle-metrics flags gate whole methods, while the priority flag only picks which metric
     * variant is sent.
     */
    private final boolean mIsBufferingEventPmetReportingEnabled;
    private final boolean mIsPlaybackSessionsPmetReportingHighPriority;
    private final boolean mIsPmetReportingCdnOriginPivotsEnabled;
    /**
     * The core flag gates the title-id report for session, buffering and fatal-error events. The
     * secondary flag gates it for manifest, fragment-quality, restart and timer reports. Either
     * one matters only when the CDN/origin flag is also on.
     */
    private final boolean mIsPmetReportingCoreMetricsTitleIdPivotEnabled;
    private final boolean mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled;
    /**
     * These whitelists are handed to the CdnPivot, OriginPivot and TitleIdPivot objects. The
     * title-id set is also checked directly, so a title id missing from it produces no title-id
     * report at all.
     */
    private final Set<String> mCdnPivotsWhitelist;
    private final Set<String> mOriginPivotsWhitelist;
    private final Set<String> mTitleIdPivotsWhitelist;
    private final boolean mIsSubtitleErrorPmetReportingEnabled;
    private final boolean mIsSubtitleMetricsPmetReportingEnabled;
    private final boolean mIsAdPmetReportingEnabled;
    /**
     * This object cannot be instantiated publically.
     * See {@link #getInstance()}.
     */
    private PlaybackPmetMetricReporter(@Nonnull final PlaybackPmetReportingConfig playbackPmetReportingConfig) {
        // Fails at once with a NullPointerException that names the argument, rather than on the
        // first config getter call.
        Preconditions.checkNotNull(playbackPmetReportingConfig, "playbackPmetReportingConfig");
        mIsBufferingEventPmetReportingEnabled = playbackPmetReportingConfig.isBufferingEventPmetReportingEnabled();
        this.mIsPlaybackSessionsPmetReportingHighPriority =
                playbackPmetReportingConfig.isPlaybackSessionsPmetReportingHighPriority();
        this.mIsPmetReportingCdnOriginPivotsEnabled = playbackPmetReportingConfig.isPmetReportingCdnOriginPivotsEnabled();
        this.mIsPmetReportingCoreMetricsTitleIdPivotEnabled =
                playbackPmetReportingConfig.isPmetReportingCoreMetricsTitleIdPivotEnabled();
        this.mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled =
                playbackPmetReportingConfig.isPmetReportingSecondaryMetricsTitleIdPivotEnabled();
        // The sets are stored as the config returns them; they are not copied here.
        this.mCdnPivotsWhitelist = playbackPmetReportingConfig.getPmetCdnPivotsWhitelist();
        this.mOriginPivotsWhitelist = playbackPmetReportingConfig.getPmetOriginPivotsWhitelist();
        this.mTitleIdPivotsWhitelist = playbackPmetReportingConfig.getPmetTitleIdPivotsWhitelist();
        this.mIsSubtitleErrorPmetReportingEnabled = playbackPmetReportingConfig.isSubtitleErrorPmetReportingEnabled();
        this.mIsSubtitleMetricsPmetReportingEnabled = playbackPmetReportingConfig.isSubtitleMetricsPmetReportingEnabled();
        this.mIsAdPmetReportingEnabled = playbackPmetReportingConfig.isAdErrorPmetReportingEnabled();
    }

    @Nonnull
    public static PlaybackPmetMetricReporter getInstance() {
        // The first call loads SingletonHolder and runs its static initializer exactly once. The
        // JVM's class-initialization locking gives concurrent first callers the same fully built
        // instance without explicit synchronization.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Sends the session-playing counter through all three tiers, using the core title-id flag for
     * the last one. The priority flag picks the HIGH or NORMAL variant for all three metrics
     * together, so a single call never mixes priorities.
     */
    public void reportPlaybackSessionEvent(@Nonnull final ContentTypePivot contentType, @Nullable final String cdn,
            @Nullable final String origin, @Nullable final String titleId) {
        Preconditions.checkNotNull(contentType, "contentType");
        reportCounterWithContentTypePivot(mIsPlaybackSessionsPmetReportingHighPriority
                                            ? EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH
                                            : EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL,
                ImmutableList.<MetricParameter>of(),
                contentType);
        reportCounterWithCdnOriginPivots(mIsPlaybackSessionsPmetReportingHighPriority
                                            ? EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH_CDN_ORIGIN
                                            : EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(),
                contentType, cdn, origin);
        reportCounterWithTitleIdCdnOriginPivots(mIsPmetReportingCoreMetricsTitleIdPivotEnabled,
                mIsPlaybackSessionsPmetReportingHighPriority
                    ? EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH_TITLEID_CDN_ORIGIN
                    : EnumeratedPlaybackPmetMetrics.PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL_TITLEID_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(), contentType, cdn, origin, titleId);
    }

    /**
     * Unlike session events, nothing is reported when the buffering flag is off, not even the
     * plain content-type counter. contentType is null-checked first, so a null argument throws
     * even when reporting is disabled.
     */
    public void reportPlaybackUnexpectedBufferingEvent(@Nonnull final ContentTypePivot contentType, @Nullable final String cdn,
            @Nullable final String origin, @Nullable final String titleId) {
        Preconditions.checkNotNull(contentType, "contentType");
        if (this.mIsBufferingEventPmetReportingEnabled) {
            reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER,
                    ImmutableList.<MetricParameter>of(),
                    contentType);
            reportCounterWithCdnOriginPivots(EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER_CDN_ORIGIN,
                    ImmutableList.<MetricParameter>of(), contentType, cdn, origin);
            reportCounterWithTitleIdCdnOriginPivots(mIsPmetReportingCoreMetricsTitleIdPivotEnabled,
                                                    EnumeratedPlaybackPmetMetrics.PLAYBACK_UNEXPECTED_BUFFER_TITLEID_CDN_ORIGIN,
                                                    ImmutableList.<MetricParameter>of(), contentType, cdn, origin, titleId);
        }
    }

    /**
     * Uses the same three-tier ladder as session events, with no priority choice. cdn, origin and
     * titleId may be null. A null titleId simply skips the title-id tier.
     */
    public void reportPlaybackFatalErrorEvent(@Nonnull final ContentTypePivot contentType, @Nullable final String cdn,
            @Nullable final String origin, @Nullable final String titleId) {
        Preconditions.checkNotNull(contentType, "contentType");
        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_FATAL_ERROR,
                ImmutableList.<MetricParameter>of(),
                contentType);
        reportCounterWithCdnOriginPivots(EnumeratedPlaybackPmetMetrics.PLAYBACK_FATAL_ERROR_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(),
                contentType, cdn, origin);
        reportCounterWithTitleIdCdnOriginPivots(mIsPmetReportingCoreMetricsTitleIdPivotEnabled,
                                                EnumeratedPlaybackPmetMetrics.PLAYBACK_FATAL_ERROR_TITLEID_CDN_ORIGIN,
                                                ImmutableList.<MetricParameter>of(), contentType, cdn, origin, titleId);
    }

    /**
     * Overload for callers with no CDN, origin or title id. It sends only the content-type
     * counter, so even LIVE content gets no CDN/origin or title-id report through this path.
     */
    public void reportPlaybackFatalErrorEvent(@Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(contentType, "contentType");
        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_FATAL_ERROR,
                                          ImmutableList.<MetricParameter>of(),
                                          contentType);
    }

    /**
     * Does the same work as reportCounterWithContentTypePivot inline, but only when the ad flag is
     * on. The error code follows a colon in the name parameters, and the pivots are an empty list
     * plus a content-type list. Both arguments are checked before the flag, so a null throws even
     * when ad reporting is disabled. Ad errors have no CDN/origin or title-id variant.
     */
    public void reportAdClipErrorEvent(@Nonnull final ContentTypePivot contentType, @Nonnull final ReportableString adErrorCode) {
        Preconditions.checkNotNull(contentType, "contentType");
        Preconditions.checkNotNull(adErrorCode, "adErrorCode");
        if (this.mIsAdPmetReportingEnabled) {
            Profiler.reportCounterWithParameters(
                    EnumeratedPlaybackPmetMetrics.PLAYBACK_AD_CLIP_ERROR,
                    ImmutableList.<MetricParameter>of(Separator.COLON, adErrorCode),
                    ImmutableList.of(
                            ImmutableList.<MetricParameter>of(),
                            ImmutableList.<MetricParameter>of(contentType)));
        }
    }

    /**
     * Same shape and same ad flag as reportAdClipErrorEvent; only the metric sent differs.
     */
    public void reportAdBreakErrorEvent(@Nonnull final ContentTypePivot contentType, @Nonnull final ReportableString adErrorCode) {
        Preconditions.checkNotNull(contentType, "contentType");
        Preconditions.checkNotNull(adErrorCode, "adErrorCode");
        if (this.mIsAdPmetReportingEnabled) {
            Profiler.reportCounterWithParameters(
                    EnumeratedPlaybackPmetMetrics.PLAYBACK_AD_BREAK_ERROR,
                    ImmutableList.<MetricParameter>of(Separator.COLON, adErrorCode),
                    ImmutableList.of(
                            ImmutableList.<MetricParameter>of(),
                            ImmutableList.<MetricParameter>of(contentType)));
        }
    }

    /**
     * Gated by the subtitle-error flag and shaped like the ad error reports: the code follows a
     * colon in the name, and the pivots are an empty list and a content-type list.
     */
    public void reportSubtitleErrorEvent(@Nonnull final ContentTypePivot contentType, @Nonnull final ReportableString subtitleErrorCode) {
        Preconditions.checkNotNull(contentType, "contentType");
        if (this.mIsSubtitleErrorPmetReportingEnabled) {
            Profiler.reportCounterWithParameters(
                    EnumeratedPlaybackPmetMetrics.PLAYBACK_SUBTITLE_ERROR,
                    ImmutableList.<MetricParameter>of(Separator.COLON, subtitleErrorCode),
                    ImmutableList.of(
                             ImmutableList.<MetricParameter>of(),
                             ImmutableList.<MetricParameter>of(contentType)));
        }
    }

    /**
     * Passes a single empty pivot list and no content type, so this counter carries only the
     * metric and the colon-separated metric string.
     */
    public void reportSubtitleMetrics(@Nonnull final ReportableString metric) {
        Preconditions.checkNotNull(metric, "metric");
        if (this.mIsSubtitleMetricsPmetReportingEnabled) {
            Profiler.reportCounterWithParameters(
                    EnumeratedPlaybackPmetMetrics.PLAYBACK_SUBTITLE_METRICS,
                    ImmutableList.<MetricParameter>of(Separator.COLON, metric),
                    ImmutableList.<ImmutableList<MetricParameter>>of(ImmutableList.<MetricParameter>of()));
        }
    }

    /**
     * The error code follows a colon in the name parameters, and the content type is the only
     * pivot. There is no flag check and no CDN/origin or title-id report.
     */
    public void reportPlaybackCRSMErrorEvent(@Nonnull final MediaErrorCode errorCode,
                                             @Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(contentType, "contentType");

        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_CRSM_ERROR_CODE,
                ImmutableList.<MetricParameter>of(Separator.COLON, errorCode),
                contentType);
    }

    /**
     * Reported exactly like the CRSM error apart from the metric constant.
     */
    public void reportPlaybackAVSMErrorEvent(@Nonnull final MediaErrorCode errorCode,
                                             @Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(contentType, "contentType");

        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_AVSM_ERROR_CODE,
                ImmutableList.<MetricParameter>of(Separator.COLON, errorCode),
                contentType);
    }

    /**
     * No feature flag applies here. The boolean maps to ToggleAction.ENABLED or DISABLED and is
     * sent as a value parameter list through reportCounterWithValueParameters, not as name
     * parameters.
     */
    public void reportPlaybackHardwareAccelerationToggled(final boolean enabled) {
        Profiler.reportCounterWithValueParameters(
                EnumeratedPlaybackPmetMetrics.PLAYBACK_HARDWARE_ACCELERATION,
                ImmutableList.of(ImmutableList.<MetricParameter>of(enabled ? ToggleAction.ENABLED : ToggleAction.DISABLED)));
    }

    /**
     * Takes a MediaErrorCode and sends PLAYBACK_VDSM_ERROR_CODE.
     */
    public void reportPlaybackVDSMErrorEvent(@Nonnull final MediaErrorCode errorCode,
                                             @Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(contentType, "contentType");

        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_VDSM_ERROR_CODE,
                ImmutableList.<MetricParameter>of(Separator.COLON, errorCode),
                contentType);
    }

    /**
     * This overload takes a ReportableString and sends PLAYBACK_VDSM_ERROR, a different metric
     * from the MediaErrorCode overload above, so choosing the overload changes where the count
     * lands.
     */
    public void reportPlaybackVDSMErrorEvent(@Nonnull final ReportableString errorCode,
                                             @Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(contentType, "contentType");

        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_VDSM_ERROR,
                ImmutableList.<MetricParameter>of(Separator.COLON, errorCode),
                contentType);
    }

    /**
     * Takes a MediaInternalErrorCode instead of a MediaErrorCode; otherwise it is reported like
     * the CRSM and AVSM errors.
     */
    public void reportPlaybackPLSMErrorEvent(@Nonnull final MediaInternalErrorCode errorCode,
                                             @Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(contentType, "contentType");
        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_PLSM_ERROR_CODE,
                ImmutableList.<MetricParameter>of(Separator.COLON, errorCode),
                contentType);
    }

    /**
     * Always reported as LIVE, so only the CDN/origin flag decides whether the second tier runs. A
     * negative delta selects the OLD metrics, and any other value, zero included, selects the SAME
     * ones. For example, deltaMillis -500 sends PLAYBACK_STALE_OLD_MANIFEST, while 0 sends
     * PLAYBACK_STALE_SAME_MANIFEST. The title-id tier uses the secondary flag.
     */
    public void reportLivePlaybackStaleManifestErrorEvent(final long deltaMillis, @Nullable final String cdn,
            @Nullable final String origin, @Nullable final String titleId) {
        reportCounterWithContentTypePivot(deltaMillis < 0
                                            ? EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_OLD_MANIFEST
                                            : EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_SAME_MANIFEST,
                ImmutableList.<MetricParameter>of(),
                ContentTypePivot.LIVE);
        reportCounterWithCdnOriginPivots(deltaMillis < 0
                                            ? EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_OLD_MANIFEST_CDN_ORIGIN
                                            : EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_SAME_MANIFEST_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(),
                ContentTypePivot.LIVE, cdn, origin);
        reportCounterWithTitleIdCdnOriginPivots(this.mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled,
                                                deltaMillis < 0
                                                ? EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_OLD_MANIFEST_TITLEID_CDN_ORIGIN
                                                : EnumeratedPlaybackPmetMetrics.PLAYBACK_STALE_SAME_MANIFEST_TITLEID_CDN_ORIGIN,
                                                ImmutableList.<MetricParameter>of(),
                                                ContentTypePivot.LIVE, cdn, origin, titleId);
    }

    /**
     * LIVE-only like the stale-manifest report, with no name parameters and with the secondary
     * title-id flag.
     */
    public void reportLivePlaybackSlowManifestEvent(@Nullable final String cdn, @Nullable final String origin,
            @Nullable final String titleId) {
        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_SLOW_MANIFEST,
                ImmutableList.<MetricParameter>of(),
                ContentTypePivot.LIVE);
        reportCounterWithCdnOriginPivots(EnumeratedPlaybackPmetMetrics.PLAYBACK_SLOW_MANIFEST_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(),
                ContentTypePivot.LIVE, cdn, origin);
        reportCounterWithTitleIdCdnOriginPivots(this.mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled,
                                                EnumeratedPlaybackPmetMetrics.PLAYBACK_SLOW_MANIFEST_TITLEID_CDN_ORIGIN,
                                                ImmutableList.<MetricParameter>of(), ContentTypePivot.LIVE, cdn, origin, titleId);
    }

    /**
     * The resolution band is passed as a name parameter after a colon in all three tiers, never as
     * a pivot. It is the only argument null-checked, since the content type is fixed to LIVE.
     */
    public void reportLivePlaybackFragmentQuality(@Nonnull final VideoResolution.ResolutionBand videoResolution, @Nullable final String cdn,
            @Nullable final String origin, @Nullable final String titleId) {
        Preconditions.checkNotNull(videoResolution, "videoResolution");
        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_FRAGMENT_QUALITY,
                ImmutableList.<MetricParameter>of(Separator.COLON, videoResolution),
                ContentTypePivot.LIVE);
        reportCounterWithCdnOriginPivots(EnumeratedPlaybackPmetMetrics.PLAYBACK_FRAGMENT_QUALITY_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(Separator.COLON, videoResolution),
                ContentTypePivot.LIVE, cdn, origin);
        reportCounterWithTitleIdCdnOriginPivots(this.mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled,
                                                EnumeratedPlaybackPmetMetrics.PLAYBACK_FRAGMENT_QUALITY_TITLEID_CDN_ORIGIN,
                                                ImmutableList.<MetricParameter>of(Separator.COLON, videoResolution),
                                                ContentTypePivot.LIVE, cdn, origin, titleId);
    }

    /**
     * The restart type is a colon-separated name parameter in every tier. contentType comes from
     * the caller here, so the CDN/origin and title-id tiers run only when it is LIVE.
     */
    public void reportPlayerRestartEvent(@Nonnull final ReportableString restartType,
            @Nonnull final ContentTypePivot contentType, @Nullable final String cdn, @Nullable final String origin,
            @Nullable final String titleId) {
        Preconditions.checkNotNull(restartType, "restartType");
        Preconditions.checkNotNull(contentType, "contentType");
        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_PLAYER_RESTART,
                ImmutableList.<MetricParameter>of(Separator.COLON, restartType),
                contentType
        );
        reportCounterWithCdnOriginPivots(EnumeratedPlaybackPmetMetrics.PLAYBACK_PLAYER_RESTART_CDN_ORIGIN,
                ImmutableList.<MetricParameter>of(Separator.COLON, restartType), contentType, cdn, origin);
        reportCounterWithTitleIdCdnOriginPivots(this.mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled,
                                                EnumeratedPlaybackPmetMetrics.PLAYBACK_PLAYER_RESTART_TITLEID_CDN_ORIGIN,
                                                ImmutableList.<MetricParameter>of(Separator.COLON, restartType), contentType, cdn,
                                                origin, titleId);
    }

    /**
     * Base tier used by most counter methods, with no flag or content-type condition. It passes
     * two pivot lists: an empty one and one holding the content type.
     */
    private void reportCounterWithContentTypePivot(@Nonnull final EnumeratedPlaybackPmetMetrics metric,
            @Nonnull final ImmutableList<MetricParameter> requiredNameParameters,
            @Nonnull final ContentTypePivot contentType) {
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(requiredNameParameters, "requiredNameParameters");
        Preconditions.checkNotNull(contentType, "contentType");

        Profiler.reportCounterWithParameters(metric, requiredNameParameters,
                ImmutableList.of(ImmutableList.<MetricParameter>of(), ImmutableList.<MetricParameter>of(contentType)));
    }

    private void reportCounterWithCdnOriginPivots(@Nonnull final EnumeratedPlaybackPmetMetrics metric,
            @Nonnull final ImmutableList<MetricParameter> requiredNameParameters,
            @Nonnull final ContentTypePivot contentType,
            @Nullable final String cdnPivotValue,
            @Nullable final String originPivotValue) {
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(requiredNameParameters, "requiredNameParameters");
        Preconditions.checkNotNull(contentType, "contentType");

        /* CDN and Origin pivots will be appended to metrics for the following content types:
         * LIVE, when feature is turned on
         */
        if (mIsPmetReportingCdnOriginPivotsEnabled
            && contentType == ContentTypePivot.LIVE) {
            // Unlike the content-type tier, no empty pivot list is sent and the content type is
            // not a pivot. Each pivot is built from its raw, possibly null, value and its
            // whitelist.
            Profiler.reportCounterWithParameters(metric, requiredNameParameters,
                    ImmutableList.of(ImmutableList.<MetricParameter>of(new CdnPivot(cdnPivotValue, mCdnPivotsWhitelist)),
                                     ImmutableList.<MetricParameter>of(new OriginPivot(originPivotValue, mOriginPivotsWhitelist))));
        }
    }

    /**
     * Third tier. The caller chooses which title-id flag applies, but the CDN/origin flag must
     * also be on, so turning off CDN/origin pivots disables title-id counters as well.
     */
    private void reportCounterWithTitleIdCdnOriginPivots(final boolean isTitleIdPivotEnabled,
                                                         @Nonnull final EnumeratedPlaybackPmetMetrics metric,
                                                         @Nonnull final ImmutableList<MetricParameter> requiredNameParameters,
                                                         @Nonnull final ContentTypePivot contentType,
                                                         @Nullable final String cdnPivotValue,
                                                         @Nullable final String originPivotValue,
                                                         @Nullable final String titleId) {
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(requiredNameParameters, "requiredNameParameters");
        Preconditions.checkNotNull(contentType, "contentType");

        // If any one condition fails, the method returns with nothing sent. titleId is tested for
        // null before contains, so the set is never queried with null. For example, LIVE content
        // with both flags on but a title id absent from the whitelist returns here; once that
        // title is whitelisted, the report goes ahead.
        if (!this.mIsPmetReportingCdnOriginPivotsEnabled
            || !isTitleIdPivotEnabled
            || contentType != ContentTypePivot.LIVE
            || titleId == null
            || !this.mTitleIdPivotsWhitelist.contains(titleId)) {
            return;
        }

        // requiredNameParameters is immutable, so it is copied into a new list. The TitleIdPivot
        // is then appended after the caller's parameters, giving for a restart [COLON,
        // restartType, titleIdPivot].
        List<MetricParameter> requiredNameParametersForTitleIdMetrics = Lists.newArrayList();
        for (final MetricParameter parameter : requiredNameParameters) {
            requiredNameParametersForTitleIdMetrics.add(parameter);
        }
        requiredNameParametersForTitleIdMetrics.add(new TitleIdPivot(titleId, this.mTitleIdPivotsWhitelist));

        // In this tier the content type moves into the pivot lists beside CDN and origin, and no
        // empty pivot list is sent, unlike the content-type tier.
        Profiler.reportCounterWithParameters(metric, ImmutableList.copyOf(requiredNameParametersForTitleIdMetrics),
                                             ImmutableList.of(ImmutableList.<MetricParameter>of(contentType),
                                                              ImmutableList.<MetricParameter>of(new CdnPivot(
                                                                      cdnPivotValue, this.mCdnPivotsWhitelist)),
                                                              ImmutableList.<MetricParameter>of(new OriginPivot(
                                                                      originPivotValue, this.mOriginPivotsWhitelist))));
    }

    public void reportTimerMetric(@Nonnull final PlaybackPmetMetric metric,
            @Nullable final String videoResolution,
            final long durationMillis,
            @Nonnull final ContentTypePivot contentType,
            @Nullable final String cdn,
            @Nullable final String origin,
            @Nullable final String titleId) {
        // Timer counterpart of the three counter tiers, built from strings rather than
        // MetricParameter pivots. The name is the metric name plus ':' and the resolution when one
        // is given: name X with 1080p gives X:1080p, and a null resolution gives X.
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(contentType, "contentType");

        // report with content type pivot
        final ImmutableList<String> dimensions = ImmutableList.of("Counter",
                String.format("%s%s", "ContentType:", contentType));
        Profiler.reportTimerMetric(new DurationMetric(String.format("%s%s",
                                                                    metric.getMetricName(),
                                                                    videoResolution != null
                                                                    ? String.format(":%s", videoResolution) : ""),
                                                      dimensions,
                                                      durationMillis));

        // if CDN and Origin pivots are enabled and content type is LIVE, report metric with CDN and Origin pivots too
        if (mIsPmetReportingCdnOriginPivotsEnabled && contentType == ContentTypePivot.LIVE) {
            // The CDN and origin dimensions use each pivot's reportable string after its prefix.
            // The timer name is rebuilt exactly as for the first report, so both timers share one
            // name.
            final ImmutableList<String> dimensionsWithCdnAndOriginPivots = ImmutableList.of(
                    String.format("%s%s", "CDN:",
                                  new CdnPivot(cdn, this.mCdnPivotsWhitelist).toReportableString()),
                    String.format("%s%s", "Origin:",
                                  new OriginPivot(origin, this.mOriginPivotsWhitelist).toReportableString()));

            Profiler.reportTimerMetric(new DurationMetric(String.format("%s%s",
                                                                        metric.getMetricName(),
                                                                        videoResolution != null
                                                                        ? String.format(":%s", videoResolution) : ""),
                                                          dimensionsWithCdnAndOriginPivots,
                                                          durationMillis));

            // If reporting title id pivots enabled, then report the same metrics with titleId pivots
            if (this.mIsPmetReportingSecondaryMetircsTitleIdPivotEnabled
                && titleId != null
                && this.mTitleIdPivotsWhitelist.contains(titleId)) {
                // Only the secondary title-id flag is consulted here, and the branch is reachable
                // only inside the LIVE and CDN/origin check. The title-id pivot's reportable
                // string is appended directly after the name and resolution, with no separator
                // added here.
                final String titleIdMetricName = String.format("%s%s%s", metric.getMetricName(),
                        videoResolution != null ? String.format(":%s", videoResolution) : EMPTY_STRING,
                        new TitleIdPivot(titleId, this.mTitleIdPivotsWhitelist).toReportableString());
                // In this third set the content type comes from toReportableString() with no
                // "ContentType:" prefix, unlike the first report's dimension, while CDN and origin
                // keep their prefixes.
                final ImmutableList<String> dimensionsWithTitleIdPivots = ImmutableList.of(
                        contentType.toReportableString(),
                        String.format("%s%s", "CDN:",
                                      new CdnPivot(cdn, this.mCdnPivotsWhitelist).toReportableString()),
                        String.format("%s%s", "Origin:",
                                      new OriginPivot(origin, this.mOriginPivotsWhitelist).toReportableString()));
                Profiler.reportTimerMetric(new DurationMetric(titleIdMetricName,
                                                              dimensionsWithTitleIdPivots,
                                                              durationMillis));
            }
        }
    }

    public void reportPlaybackVoiceControlEvent(@Nonnull final PlaybackVoiceControls playbackVoiceControls) {
        Preconditions.checkNotNull(playbackVoiceControls, "playbackVoiceControls");
        // Sent with no feature flag and no content-type pivot, as a single value parameter list
        // holding the voice-control value.
        Profiler.reportCounterWithValueParameters(EnumeratedPlaybackPmetMetrics.PLAYBACK_VOICE_CONTROL,
                ImmutableList.of(ImmutableList.<MetricParameter>of(playbackVoiceControls)));
    }

    /**
     * A lazy holder class for the default instance of {@link PlaybackPmetMetricReporter}.
     */
    private static final class SingletonHolder {

        /**
         * Built the first time this holder is touched. It reads
         * PlaybackPmetReportingConfig.getInstance() at that moment, and the resulting flags then
         * hold for as long as the instance lives.
         */
        private static final PlaybackPmetMetricReporter INSTANCE =
                new PlaybackPmetMetricReporter(PlaybackPmetReportingConfig.getInstance());
    }
}
