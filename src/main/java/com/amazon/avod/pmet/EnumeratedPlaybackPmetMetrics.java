/*
 * Defines the playback counter metrics as enum constants, each binding a metric name from
 * PlaybackPmetMetric to a name template, a set of value templates and a priority, and turning
 * caller-supplied parameters into a ValidatedCounterMetric. Most metrics come in up to three
 * forms: a base form whose values go through defaultBuilder with a ContentType pivot, a CDN_ORIGIN
 * form whose values go through emptyBuilder with CDN and Origin pivots, and a TITLEID_CDN_ORIGIN
 * form that also adds TitleIdPivot to the name and ContentType ahead of CDN and Origin in the
 * values. Templates are built once, when the enum class is initialized, and every call to format
 * reads them. The Pivot constants supply the string keys under which each value parameter class is
 * registered.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.PlaybackVoiceControls;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.metrics.pmet.util.ToggleAction;
import com.amazon.avod.perf.MetricPriority;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Enumerated PMET metric templates for playback.
 */
public enum EnumeratedPlaybackPmetMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Metric for playback 'SessionPlaying' events.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL(
            new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName()),
            MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for playback 'SessionPlaying' events with CDN:ORIGIN compound value template.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName()),
            MetricValueTemplates.emptyBuilder()
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for playback 'SessionPlaying' events with a compound name by TitleId and value by CDN:ORIGIN.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_NORMAL_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName(),
                    ImmutableList.<Class<? extends MetricParameter>>of(TitleIdPivot.class)),
            MetricValueTemplates.emptyBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .add(Pivot.CDN, CdnPivot.class)
                .add(Pivot.ORIGIN, OriginPivot.class)
                .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for playback 'SessionPlaying' events.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH(
            new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName()),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.HIGH),

    /**
     * Metric for playback 'SessionPlaying' events with CDN:ORIGIN compound value template.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName()),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.HIGH),

    /**
     * Metric for playback 'SessionPlaying' events with a compound name by TitleId and value by CDN:ORIGIN.
     */
    PLAYBACK_SESSION_PLAYING_PRIORITY_HIGH_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.SESSION_PLAYING.getMetricName(),
                    ImmutableList.<Class<? extends MetricParameter>>of(TitleIdPivot.class)),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.HIGH),

    /**
     * Metric for unexpected buffering events.
     */
    PLAYBACK_UNEXPECTED_BUFFER(
            new MetricNameTemplate(PlaybackPmetMetric.UNEXPECTED_BUFFER.getMetricName()),
            MetricValueTemplates.defaultBuilder()
                .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                .build(),
            MetricPriority.HIGH),

    /**
     * Metric for unexpected buffering events with CDN:ORIGIN compound value template.
     */
    PLAYBACK_UNEXPECTED_BUFFER_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.UNEXPECTED_BUFFER.getMetricName()),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.HIGH),

    /**
     * Metric for unexpected buffering events with a compound name by TitleId and value by CDN:ORIGIN.
     */
    PLAYBACK_UNEXPECTED_BUFFER_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.UNEXPECTED_BUFFER.getMetricName(),
                    ImmutableList.<Class<? extends MetricParameter>>of(TitleIdPivot.class)),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.HIGH),

    /**
     * Metric for playback errors for AdClip.
     */
    PLAYBACK_AD_CLIP_ERROR(
            new MetricNameTemplate(PlaybackPmetMetric.AD_CLIP_ERROR.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, ReportableString.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for playback errors for AdBreak.
     */
    PLAYBACK_AD_BREAK_ERROR(
            new MetricNameTemplate(PlaybackPmetMetric.AD_BREAK_ERROR.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, ReportableString.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for playback errors for Subtitle.
     */
    PLAYBACK_SUBTITLE_ERROR(
            new MetricNameTemplate(PlaybackPmetMetric.SUBTITLE_ERROR.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, ReportableString.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for reporting Subtitle metrics.
     */
    PLAYBACK_SUBTITLE_METRICS(
            new MetricNameTemplate(PlaybackPmetMetric.SUBTITLE_METRICS.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, ReportableString.class)),
            MetricValueTemplates.defaultBuilder().build(),
            MetricPriority.NORMAL),

    /**
     * Metric for fatal playback errors.
     */
    PLAYBACK_FATAL_ERROR(
            new MetricNameTemplate(PlaybackPmetMetric.FATAL_ERROR.getMetricName()),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.HIGH),

    /**
     * Metric for fatal playback errors with CDN:ORIGIN compound value template.
     */
    PLAYBACK_FATAL_ERROR_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.FATAL_ERROR.getMetricName()),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.HIGH),

    /**
     * Metric for fatal playback errors with a compound name by TitleId and value by CDN:ORIGIN.
     */
    PLAYBACK_FATAL_ERROR_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.FATAL_ERROR.getMetricName(),
                    ImmutableList.<Class<? extends MetricParameter>>of(TitleIdPivot.class)),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.HIGH),

    /**
     * Metric for the MediaErrorCode from the CRSM.
     */
    PLAYBACK_CRSM_ERROR_CODE(
            new MetricNameTemplate(PlaybackPmetMetric.CRSM_ERROR.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, MediaErrorCode.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for the MediaErrorCode from the AVSM.
     */
    PLAYBACK_AVSM_ERROR_CODE(
            new MetricNameTemplate(PlaybackPmetMetric.AVSM_ERROR.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, MediaErrorCode.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for the MediaErrorCode from the VDSM.
     */
    PLAYBACK_VDSM_ERROR_CODE(
            new MetricNameTemplate(PlaybackPmetMetric.VDSM_ERROR.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, MediaErrorCode.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for a reportable error string from the VDSM.
     */
    PLAYBACK_VDSM_ERROR(
            new MetricNameTemplate(PlaybackPmetMetric.VDSM_ERROR.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, ReportableString.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for the MediaInternalErrorCode from the PLSM.
     */
    PLAYBACK_PLSM_ERROR_CODE(
            new MetricNameTemplate(PlaybackPmetMetric.PLSM_ERROR.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, MediaInternalErrorCode.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for stale manifests that equal the previously downloaded one.
     */
    PLAYBACK_STALE_SAME_MANIFEST(
            new MetricNameTemplate(PlaybackPmetMetric.STALE_SAME_MANIFEST.getMetricName()),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for stale manifests that equal the previously downloaded one with CDN:ORIGIN compound value template.
     */
    PLAYBACK_STALE_SAME_MANIFEST_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.STALE_SAME_MANIFEST.getMetricName()),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for stale manifests that equal the previously downloaded one with a compound name by TitleId and value by CDN:ORIGIN.
     */
    PLAYBACK_STALE_SAME_MANIFEST_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.STALE_SAME_MANIFEST.getMetricName(),
                    ImmutableList.<Class<? extends MetricParameter>>of(TitleIdPivot.class)),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for stale, old manifests.
     */
    PLAYBACK_STALE_OLD_MANIFEST(
            new MetricNameTemplate(PlaybackPmetMetric.STALE_OLD_MANIFEST.getMetricName()),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for stale, old manifests with CDN:ORIGIN compound value template.
     */
    PLAYBACK_STALE_OLD_MANIFEST_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.STALE_OLD_MANIFEST.getMetricName()),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for stale, old manifests with a compound name by TitleId and value by CDN:ORIGIN.
     */
    PLAYBACK_STALE_OLD_MANIFEST_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.STALE_OLD_MANIFEST.getMetricName(),
                    ImmutableList.<Class<? extends MetricParameter>>of(TitleIdPivot.class)),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for slow manifests.
     */
    PLAYBACK_SLOW_MANIFEST(
            new MetricNameTemplate(PlaybackPmetMetric.SLOW_MANIFEST.getMetricName()),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for slow manifests with CDN:ORIGIN compound value template.
     */
    PLAYBACK_SLOW_MANIFEST_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.SLOW_MANIFEST.getMetricName()),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for slow manifests with a compound name by TitleId and value by CDN:ORIGIN.
     */
    PLAYBACK_SLOW_MANIFEST_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.SLOW_MANIFEST.getMetricName(),
                    ImmutableList.<Class<? extends MetricParameter>>of(TitleIdPivot.class)),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for the quality of fragments that we downloaded.
     */
    PLAYBACK_FRAGMENT_QUALITY(
            new MetricNameTemplate(PlaybackPmetMetric.FRAGMENT_QUALITY.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, VideoResolution.ResolutionBand.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for the quality of fragments that we downloaded with CDN:ORIGIN compound value template.
     */
    PLAYBACK_FRAGMENT_QUALITY_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.FRAGMENT_QUALITY.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, VideoResolution.ResolutionBand.class)),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for the quality of fragments that we downloaded with a compound name by TitleId and CDN:ORIGIN value template.
     */
    PLAYBACK_FRAGMENT_QUALITY_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.FRAGMENT_QUALITY.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, VideoResolution.ResolutionBand.class, TitleIdPivot.class)),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for the player being restarted.
     */
    PLAYBACK_PLAYER_RESTART(
            new MetricNameTemplate(PlaybackPmetMetric.PLAYER_RESTART.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, ReportableString.class)),
            MetricValueTemplates.defaultBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for the player being restarted with CDN:ORIGIN compound value template.
     */
    PLAYBACK_PLAYER_RESTART_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.PLAYER_RESTART.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, ReportableString.class)),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for the player being restarted with TitleId pivoted compound name and CDN:ORIGIN value template.
     */
    PLAYBACK_PLAYER_RESTART_TITLEID_CDN_ORIGIN(
            new MetricNameTemplate(PlaybackPmetMetric.PLAYER_RESTART.getMetricName(), ImmutableList.<Class<? extends MetricParameter>>of(Separator.class, ReportableString.class, TitleIdPivot.class)),
            MetricValueTemplates.emptyBuilder()
                    .add(Pivot.CONTENT_TYPE, ContentTypePivot.class)
                    .add(Pivot.CDN, CdnPivot.class)
                    .add(Pivot.ORIGIN, OriginPivot.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for hardware acceleration.
     */
    PLAYBACK_HARDWARE_ACCELERATION(
            new MetricNameTemplate(PlaybackPmetMetric.HARDWARE_ACCELERATION.getMetricName()),
            MetricValueTemplates.emptyBuilder()
                .add("", ToggleAction.class)
                .build(),
            MetricPriority.NORMAL),

    /**
     * Metric for playback voice controls.
     */
    PLAYBACK_VOICE_CONTROL(
            new MetricNameTemplate(PlaybackPmetMetric.PLAYBACK_VOICE_CONTROL.getMetricName()),
            MetricValueTemplates.emptyBuilder()
                    .add("", PlaybackVoiceControls.class)
                    .build(),
            MetricPriority.NORMAL),

    /**
     * The lone semicolon ends the constant list, and the trailing comma before it lets a new
     * constant be appended without touching the previous one. A new constant needs a name
     * template, value templates and a priority. A null argument makes the constructor throw while
     * the enum class initializes, so the whole enum fails to load, not just that constant.
     */
    ;

    /**
     * Built from the PlaybackPmetMetric name and, for some constants, a list of parameter classes.
     * The list order is the order the name parts were declared in. For example,
     * PLAYBACK_FRAGMENT_QUALITY_TITLEID_CDN_ORIGIN lists Separator, then
     * VideoResolution.ResolutionBand, then TitleIdPivot. The TITLEID_CDN_ORIGIN session, buffer,
     * fatal error and manifest forms list only TitleIdPivot.
     */
    final MetricNameTemplate mNameTemplate;
    /**
     * Built with defaultBuilder in the base forms and with emptyBuilder in the CDN_ORIGIN and
     * TITLEID_CDN_ORIGIN forms and the two toggle-style metrics. Every emptyBuilder template lists
     * its pivots explicitly. PLAYBACK_SUBTITLE_METRICS is the one constant that adds nothing to
     * defaultBuilder.
     */
    final MetricValueTemplates mValueTemplates;

    /**
     * Passed unchanged into every ValidatedCounterMetric this constant produces. Sibling forms of
     * one metric can differ here. For example, the SessionPlaying metric exists as both NORMAL and
     * HIGH constants with otherwise identical templates, so the constant a caller chooses decides
     * the priority.
     */
    final MetricPriority mPriority;

    /**
     * Runs once per constant during enum class initialization, which is the only time the three
     * fields are assigned. Enum constructors can only be called by the enum itself, so these
     * values cannot be replaced later.
     */
    private EnumeratedPlaybackPmetMetrics(final MetricNameTemplate nameTemplate, final MetricValueTemplates valueTemplates, final MetricPriority priority) {
        // Each argument is checked separately, so a NullPointerException message names the
        // argument that was null. The first null found stops the remaining assignments, and the
        // class then fails to initialize.
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        // Same null rule as the name template; an empty value template set is still accepted here.
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
        // Checked last, so a constant with both templates valid but no priority still fails at
        // initialization rather than when format first runs.
        mPriority = Preconditions.checkNotNull(priority, "priority");
    }

    /**
     * Builds the metric by giving nameParameters to the name template and the nested
     * valueParameters list, whole, to the value templates. The component is always PLAYBACK and
     * the priority is this constant's. The parameters are shaped by how each template was built.
     * For example, PLAYBACK_CRSM_ERROR_CODE's name was built with Separator then MediaErrorCode.
     * Its values use defaultBuilder with the ContentType pivot. Any checking of parameters against
     * those lists happens inside the template format calls, not here.
     */
    @Override
    public ValidatedCounterMetric format(ImmutableList<MetricParameter> nameParameters,
                                         ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // A new ValidatedCounterMetric is created on every call. Nothing is cached, so two calls
        // with the same parameters produce two separate objects. The name and value parts come
        // only from the template format results.
        return new ValidatedCounterMetric(
                mNameTemplate.format(nameParameters),
                mValueTemplates.format(valueParameters),
                MetricComponent.PLAYBACK,
                mPriority);
    }

    /**
     * Constants for Pivots
     */
    public static class Pivot {
        /**
         * Unlike the three prefix constants below it, this value has no trailing colon.
         */
        public static final String COUNTER = "Counter";

        /**
         * Key for the content type value, always paired with ContentTypePivot. The plain
         * CDN_ORIGIN forms leave it out, while the TITLEID_CDN_ORIGIN forms add it first, before
         * CDN and Origin.
         */
        public static final String CONTENT_TYPE = "ContentType:";

        /**
         * Key for the CDN value, always paired with CdnPivot. That pivot reports the CDN name if
         * it is in its whitelist and "Other" if it is not. A null CDN name reports the shared
         * unavailable string. This entry is always added before ORIGIN in every template that uses
         * both.
         */
        public static final String CDN = "CDN:";

        /**
         * Key for the origin value, always paired with OriginPivot. That pivot follows the same
         * rules as CdnPivot: the origin if whitelisted, "Other" if not, and the unavailable string
         * when the origin is null.
         */
        public static final String ORIGIN = "Origin:";
    }
}
