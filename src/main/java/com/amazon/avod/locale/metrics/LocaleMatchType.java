/*
 * Enum of locale match outcomes whose constants each carry a fixed label, which toReportableString
 * returns as the reported metric value.
 */
package com.amazon.avod.locale.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Metric parameter capturing the type of locale match
 */
public enum LocaleMatchType implements MetricParameter {
    FULL_LOCALE_MATCH("FullLocaleMatch"),
    LANGUAGE_AND_COUNTRY_MATCH("LanguageCountryMatch"),
    LANGUAGE_MATCH("LanguageMatch"),
    NO_MATCH("NoMatch");

    /**
     * Set once in the constructor, so each constant always reports the same label.
     */
    private final String mType;

    LocaleMatchType(@Nonnull final String type) {
        mType = type;
    }

    @Override
    @Nonnull
    public String toReportableString() {
        return mType;
    }
}
