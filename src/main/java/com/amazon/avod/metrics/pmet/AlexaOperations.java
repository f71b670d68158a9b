/*
 * Names the Alexa operations reported as the first name parameter of
 * AlexaMetrics.OPERATION_SUCCESS and OPERATION_FAILURE; toReportableString returns the literal
 * given to each constant.
 */
package com.amazon.avod.metrics.pmet;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/** Describes tasks that we enlist the Alexa service to perform. */
public enum AlexaOperations implements MetricParameter {
    /**
     * Reported strings need not match constant names: MODE_SWITCH_ECHO reports "ModeSwitchToEcho",
     * with an added "To".
     */
    MODE_SWITCH_ECHO("ModeSwitchToEcho"),
    MODE_SWITCH_TABLET("ModeSwitchToTablet"),
    UPDATE_VISUAL_FOCUS("UpdateVisualFocus"),
    UPDATE_DEVICE_CONTEXT("UpdateDeviceContext"),
    UPDATE_HINT_FEATURE("UpdateHintFeature"),
    UPDATE_JAZZ_PLAYBACK_ZOOM_FEATURE("UpdateJazzPlaybackZoomFeature")
    ;

    private final String mValue;

    AlexaOperations(final @Nonnull String value) {
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Override
    @Nonnull
    public String toReportableString() {
        return mValue;
    }
}
