/*
 * Names the Alexa directive kinds reported as the first name parameter of
 * AlexaMetrics.DIRECTIVE_ACTION; toReportableString returns the literal passed to each constant.
 */
package com.amazon.avod.metrics.pmet;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The types of directives that Prime can receive from the Alexa service.
 */
public enum AlexaDirectives implements MetricParameter {
    FLING("FlingDirective"),
    ALEXA("AlexaDirective"),
    GO_BACK("GoBackDirective"),
    PLAY_ITEM("PlayItemDirective"),
    STORE_SEQUENCE("StoreSequenceDirective"),
    /**
     * EMP reports "ExternalMediaPlayer", lacking the "Directive" suffix that every other
     * constant's string carries.
     */
    EMP("ExternalMediaPlayer"),
    UNSUPPORTED("UnsupportedDirective");

    private final String mValue;

    AlexaDirectives(final @Nonnull String value) {
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Override
    @Nonnull
    public String toReportableString() {
        return mValue;
    }
}
