package com.amazon.avod.pmet;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Enumeration of playback metric names reported through PMET.
 */
public enum PlaybackPmetMetric {

    //
    // Play clock related.
    //

    // Time we are playing.
    SESSION_PLAYING("Playback:SessionPlaying"),

    // Unexpected buffering.
    UNEXPECTED_BUFFER("Playback:UnexpectedBuffer"),
    //
    // Error handling related.
    //
    // Fatal playback errors.
    FATAL_ERROR("Playback:FatalError"),

    // Playback errors for AdClip.
    AD_CLIP_ERROR("Playback:AdClipError"),

    // Playback errors for AdBreak.
    AD_BREAK_ERROR("Playback:AdBreakError"),

    // Playback errors for Subtitle.
    SUBTITLE_ERROR("Playback:SubtitleError"),

    // Subtitle metrics.
    SUBTITLE_METRICS("Playback:SubtitleMetrics"),

    // Errors from the CRSM.
    CRSM_ERROR("Playback:CRSM-Error"),

    // Errors from the AVSM.
    AVSM_ERROR("Playback:AVSM-Error"),

    // Errors from the VDSM.
    VDSM_ERROR("Playback:VDSM-Error"),

    // Errors from the PLSM.
    PLSM_ERROR("Playback:PLSM-Error"),

    // Stale manifest equal to the already downloaded manifest.
    STALE_SAME_MANIFEST("Playback:Stale-Same-Manifest"),

    // Stale, old manifest.
    STALE_OLD_MANIFEST("Playback:Stale-Old-Manifest"),

    // Slow manifest.
    SLOW_MANIFEST("Playback:Slow-Manifest"),

    //
    // Network
    //
    // Fragment downloads.
    FRAGMENT_DOWNLOAD("Playback:FragmentDownload"),

    // As above, but for manifest downloads.
    MANIFEST_DOWNLOAD("Playback:ManifestDownload"),

    //
    // Quality of fragments
    //
    // Fragments gained.
    FRAGMENT_GAINED("Playback:FragmentGained"),

    // Quality of downloaded fragments.
    FRAGMENT_QUALITY("Playback:FragmentQuality"),

    //
    // User Experience
    //
    // Player restarts.
    PLAYER_RESTART("Playback:PlayerRestart"),

    // Metrics for playback to report hardware acceleration configuration.
    HARDWARE_ACCELERATION("Playback:HardwareAcceleration"),

    // Playback voice control actions.
    PLAYBACK_VOICE_CONTROL("Playback:PlaybackVoiceControl"),

    /**
     * Each string is the label a metric is reported under, so renaming one changes the reported
     * series. Several templates in EnumeratedPlaybackPmetMetrics reuse a single entry.
     * FATAL_ERROR, for example, backs three constants.
     */
    ;

    /**
     * Set once in the constructor and never null after it, so getMetricName() always returns a
     * non-null label.
     */
    private final String mMetricName;

    private PlaybackPmetMetric(@Nonnull final String metricName) {
        // A null name fails enum class initialisation, not a later report.
        mMetricName = Preconditions.checkNotNull(metricName, "metricName");
    }

    /**
     * @return Label for the metric.
     */
    public String getMetricName() {
        // Returns the stored label unchanged. Callers such as EnumeratedPlaybackPmetMetrics use it
        // directly as the metric name template.
        return mMetricName;
    }
}
