package com.amazon.avod.metrics.pmet;

import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.PageMarker;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Metrics for the page cache
 */
public enum PageCacheMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Page fetch result was fresh, i.e. found in cache and not stale
     * Counter-only
     */
    FETCH_CACHE_FRESH(":FetchFromCache:Fresh", Optional.<MetricValueTemplates> absent()),
    
    /**
     * Page fetch result was stale, i.e. found in cache, but was considered stale
     */
    FETCH_CACHE_STALE(":FetchFromCache:StaleData", Optional.of(MetricValueTemplates.defaultBuilder()
            .add("Policy:", CacheUpdatePolicy.class)
            .build())),
    
    /**
     * The staleness age of stale data
     */
    FETCH_CACHE_STALENESS_AGE(":FetchFromCache:StalenessAge", Optional.of(MetricValueTemplates.emptyBuilder()
            .add("Metric") // here for the name of the actual metric
            .add("Policy:", CacheUpdatePolicy.class)
            .build())),
    
    /**
     * Page was not in cache or considered too stale, so exclusively fetched from the network
     */
    FETCH_NETWORK(":FetchFromNetwork", Optional.<MetricValueTemplates> absent()),
    
    /**
     * The lone semicolon ends the constant list. It is required because fields and methods follow.
     */
    ;

    /**
     * All constants share this prefix and page marker. The per-constant suffix follows, so every
     * name is "PageCache:" plus the marker plus the suffix.
     */
    private static final MetricNameTemplate NAME_TEMPLATE = new MetricNameTemplate("PageCache:", ImmutableList.of(
            PageMarker.class
    ));

    /**
     * Appended after the formatted name. It starts with a colon to act as the segment separator,
     * for example giving "PageCache:<marker>:FetchFromNetwork".
     */
    private final String mMetricSuffix;
    private final Optional<MetricValueTemplates> mMetricValueTemplates;
    
    private PageCacheMetrics(@Nonnull final String metricSuffix, @Nonnull final Optional<MetricValueTemplates> metricValueTemplates) {
        mMetricSuffix = Preconditions.checkNotNull(metricSuffix, "metricSuffix");
        mMetricValueTemplates = Preconditions.checkNotNull(metricValueTemplates, "metricValueTemplates");
    }
    
    @Override
    public ValidatedCounterMetric format(
            final ImmutableList<MetricParameter> names,
            final ImmutableList<ImmutableList<MetricParameter>> values) {
        // Absent templates mean counter-only, and any passed values are ignored.
        final ImmutableList<String> metricValues =
                mMetricValueTemplates.isPresent() ? mMetricValueTemplates.get().format(values)
                    : EnumeratedCounterMetricTemplate.COUNTER_ONLY;
        // Every page cache metric is reported under the SERVICE_RESPONSE_CACHE component.
        return new ValidatedCounterMetric(NAME_TEMPLATE.format(names) + mMetricSuffix, metricValues, MetricComponent.SERVICE_RESPONSE_CACHE);
    }
}
