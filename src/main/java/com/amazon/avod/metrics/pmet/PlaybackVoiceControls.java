package com.amazon.avod.metrics.pmet;

import javax.annotation.Nonnull;

/**
 * The voice command that controlled playback, as a metric parameter. No command is reported yet:
 * each kind is added here as a constant when code starts reporting it.
 */
public enum PlaybackVoiceControls implements MetricParameter {
    ;

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }
}
