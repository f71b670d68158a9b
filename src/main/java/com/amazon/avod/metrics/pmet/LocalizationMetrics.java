/*
 * Defines the localization counter metrics, each pairing a name template with an optional value
 * template, and turns them into ValidatedCounterMetric instances tagged with the LOCALIZATION
 * component. Entries built with an absent value template are counter-only; LANGUAGE_CHANGED alone
 * carries a single unprefixed ReportableString value. getReportableLocaleInfo reads a
 * server-configurable set of allowed locale strings and passes it, along with the raw locale and
 * an "Unknown" fallback, into ReportableString, producing a value suitable for that metric.
 */
package com.amazon.avod.metrics.pmet;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.locale.metrics.StringOverrideApplyResult;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Metrics related to localization.
 */
public enum LocalizationMetrics implements EnumeratedCounterMetricTemplate {
    /** Metrics related to applying string overrides. */
    STRING_OVERRIDES_APPLY(new MetricNameTemplate("Localization:StringOverrides:Apply:", ImmutableList.of(
            StringOverrideApplyResult.class
    )), Optional.<MetricValueTemplates>absent()),
    /** Metrics related to any constructor args reflection misses. */
    CONSTRUCTOR_ARGS_REFLECTION_MISS(new MetricNameTemplate("Localization:ConstructorArgsMiss"), Optional.<MetricValueTemplates>absent()),
    /** Metrics related to any view inflation errors. */
    VIEW_INFLATION_ERROR(new MetricNameTemplate("Localization:ViewInflationError"), Optional.<MetricValueTemplates>absent()),
    /** Metrics related to any view class not found errors. */
    CLASS_NOT_FOUND_ERROR(new MetricNameTemplate("Localization:ClassNotFound"), Optional.<MetricValueTemplates>absent()),
    /** Metrics related to when Language is changed. */
    LANGUAGE_CHANGED(new MetricNameTemplate("LanguageChanged:", ImmutableList.of(
            WeblabTreatment.class
    )), Optional.of(MetricValueTemplates.defaultBuilder().add("", ReportableString.class).build()));

    private final MetricNameTemplate mNameTemplate;
    /**
     * Absent for counter-only entries; never null, because the constructor rejects null.
     */
    private final Optional<MetricValueTemplates> mValueTemplates;

    private LocalizationMetrics(@Nonnull final MetricNameTemplate nameTemplate,
            @Nonnull final Optional<MetricValueTemplates> valueTemplates) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    @Override
    public ValidatedCounterMetric format(
            final ImmutableList<MetricParameter> names,
            final ImmutableList<ImmutableList<MetricParameter>> values) {
        // For the four entries with an absent template, any supplied values are ignored and
        // COUNTER_ONLY is reported, so only LANGUAGE_CHANGED formats caller values.
        final ImmutableList<String> metricValues =
                mValueTemplates.isPresent() ? mValueTemplates.get().format(values)
                    : EnumeratedCounterMetricTemplate.COUNTER_ONLY;
        // The name parameters must match the entry's name template, for example one
        // WeblabTreatment for LANGUAGE_CHANGED and none for CLASS_NOT_FOUND_ERROR.
        return new ValidatedCounterMetric(mNameTemplate.format(names), metricValues, MetricComponent.LOCALIZATION);
    }

    /**
     * Gets a reportable value for the provided locale info, checked against the configured
     * white list, with "Unknown" as the fallback value.
     *
     * @param data The source locale info. Must not be null.
     * @return the reportable locale info
     */
    public static ReportableString getReportableLocaleInfo(@Nonnull final String data) {
        Preconditions.checkNotNull(data, "localeInfo");

        // A new config object is built on each call, so every lookup reads the current configured
        // value rather than a cached copy.
        final Set<String> whiteListLocaleInfo = new WhiteListLocaleInfoConfig().getWhiteListLocaleInfo();
        return new ReportableString(data, whiteListLocaleInfo, "Unknown");
    }

    static class WhiteListLocaleInfoConfig extends ServerConfigBase {
        /**
         * Must be declared above mWhiteListLocaleInfo, because instance fields initialize in
         * textual order and the default string below is joined from this set.
         */
        private final ImmutableSet<String> WHITELIST_LOCALE_INFO = ImmutableSet.of(
                "tr_TR",
                "es_US",
                "id_ID",
                "nb_NO",
                "en_US",
                "ja_JP",
                "fr_FR",
                "pl_PL",
                "hi_IN",
                "zh_TW",
                "te_IN",
                "ta_IN",
                "es_ES",
                "pt_BR",
                "nl_NL",
                "ko_KR",
                "cs_CZ",
                "zh_CN",
                "de_DE",
                "it_IT",
                "ru_RU",
                "da_DK",
                "sv_SE",
                "IndiaLanguageGroup",
                "NonIndiaLanguageGroup");


        /**
         * Registered under the key "whiteListLocaleInfo" with ConfigType.SERVER; the comma-joined
         * built-in set is the default, and the same "," separator splits the stored value back
         * into a set.
         */
        private final ConfigurationValue<Set<String>> mWhiteListLocaleInfo = newStringSetConfigValue(
                "whiteListLocaleInfo",
                Joiner.on(",").join(WHITELIST_LOCALE_INFO),
                ",",
                ConfigType.SERVER);

        public Set<String> getWhiteListLocaleInfo() {
            return mWhiteListLocaleInfo.getValue();
        }
    }
}
