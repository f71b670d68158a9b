package com.amazon.avod.playbackclient.subtitle.internal;

/**
 * Keeps a stored subtitle font scale (a percentage of the base text size) within the sizes the
 * subtitle view offers: it is clamped to [{@link #MIN_FONT_SCALE_IN_PERCENT},
 * {@link #MAX_FONT_SCALE_IN_PERCENT}] and rounded to the nearest {@link #STEP_IN_PERCENT}.
 */
class SubtitleTextSizeRationalizer {
    static final int MIN_FONT_SCALE_IN_PERCENT = 50;
    static final int MAX_FONT_SCALE_IN_PERCENT = 200;
    static final int STEP_IN_PERCENT = 25;

    int rationalize(final int fontScaleInPercent) {
        final int clamped = Math.max(MIN_FONT_SCALE_IN_PERCENT, Math.min(MAX_FONT_SCALE_IN_PERCENT, fontScaleInPercent));
        return Math.round(clamped / (float) STEP_IN_PERCENT) * STEP_IN_PERCENT;
    }
}
