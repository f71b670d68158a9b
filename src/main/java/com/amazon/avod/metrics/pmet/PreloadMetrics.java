/*
 * Each constant pairs a metric name template, whose listed parameter classes set which name
 * parameter it takes, with value templates. format() fills both from the caller's parameters and
 * tags the metric with the PRELOADS component.
 */
package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.purchase.AssociateTagRequestSource;
import com.amazon.avod.purchase.PreloadMetricReporter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Metrics of preloaded installs: associate tag requests and their outcomes, by request source.
 */
public enum PreloadMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * No parameter class is listed, so the name is the fixed text, but the counter is still split
     * by request source.
     */
    ASSOCIATE_TAG_REQUEST(new MetricNameTemplate("Preload:AssociateTag:Request"), bySource()),
    /**
     * Takes one name parameter of type PartnerNameSource after the prefix ending in a colon. The
     * error and market tag metrics below follow the same pattern, each with its own parameter
     * class.
     */
    ASSOCIATE_TAG_SUCCESS(new MetricNameTemplate("Preload:AssociateTag:Success:",
            ImmutableList.<Class<? extends MetricParameter>>of(PreloadMetricReporter.PartnerNameSource.class)), bySource()),
    ASSOCIATE_TAG_ERROR(new MetricNameTemplate("Preload:AssociateTag:Error:",
            ImmutableList.<Class<? extends MetricParameter>>of(PreloadMetricReporter.AssociateTagError.class)), bySource()),
    MARKET_TAG_UNAVAILABLE(new MetricNameTemplate("Preload:MarketTag:Unavailable:",
            ImmutableList.<Class<? extends MetricParameter>>of(PreloadMetricReporter.MarketTagUnavailableReason.class)), bySource()),
    /**
     * Reports only the plain counter, with no split by request source, unlike the four metrics
     * above it.
     */
    PARTNER_NAME_LOOKUP(new MetricNameTemplate("Preload:PartnerName:",
            ImmutableList.<Class<? extends MetricParameter>>of(PreloadMetricReporter.PartnerNameLookupResult.class)),
            MetricValueTemplates.counterOnly());

    private final MetricNameTemplate mNameTemplate;
    private final MetricValueTemplates mValueTemplates;

    PreloadMetrics(@Nonnull final MetricNameTemplate nameTemplate, @Nonnull final MetricValueTemplates valueTemplates) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    /** The counter, and the counter by the source that asked for the tag. */
    private static MetricValueTemplates bySource() {
        // Starts from the default value templates and adds one breakdown, prefixed "Source:",
        // keyed by an AssociateTagRequestSource parameter.
        return MetricValueTemplates.defaultBuilder().add("Source:", AssociateTagRequestSource.class).build();
    }

    @Override
    public ValidatedCounterMetric format(@Nonnull final ImmutableList<MetricParameter> nameParameters,
            @Nonnull final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // Builds a new metric on every call; the enum constant keeps no state between reports.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters), mValueTemplates.format(valueParameters),
                MetricComponent.PRELOADS);
    }
}
