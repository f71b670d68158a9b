/*
 * Turns preload events into counter metrics reported through the Profiler: associate tag requests,
 * successes and errors, unavailable market tags and partner name lookups. Each public report
 * method null-checks its arguments and wraps the event detail in a parameter list. The four
 * associate and market tag methods then add the request source through reportToPmetWithSource,
 * while the partner name lookup reports without one. The nested enums implement MetricParameter,
 * each constant carrying the fixed string that toReportableString returns. The class keeps no
 * state, so its methods need no particular call order.
 */
package com.amazon.avod.purchase;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.PreloadMetrics;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.perf.Profiler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Reports the various metrics that are emitted by the preload workflow.
 */
public class PreloadMetricReporter {

    /**
     * Reports with an empty parameter list, so the request source is the only detail attached to
     * the request counter.
     */
    public void reportAssociateTagRequest(@Nonnull final AssociateTagRequestSource requestSource) {
        Preconditions.checkNotNull(requestSource, "requestSource");

        reportToPmetWithSource(PreloadMetrics.ASSOCIATE_TAG_REQUEST, ImmutableList.<MetricParameter>of(), requestSource);
    }

    /**
     * tagSource says where the partner name came from and becomes the single parameter of the
     * success counter.
     */
    public void reportAssociateTagSuccess(@Nonnull final PartnerNameSource tagSource,
                                                 @Nonnull final AssociateTagRequestSource requestSource) {
        Preconditions.checkNotNull(tagSource, "tagSource");
        Preconditions.checkNotNull(requestSource, "requestSource");

        reportToPmetWithSource(PreloadMetrics.ASSOCIATE_TAG_SUCCESS,
                               ImmutableList.<MetricParameter>of(tagSource),
                               requestSource);
    }

    /**
     * The error, for example NOT_FOUND, is reported as "NotFound" together with the request
     * source.
     */
    public void reportAssociateTagError(@Nonnull final AssociateTagError error,
                                               @Nonnull final AssociateTagRequestSource requestSource) {
        Preconditions.checkNotNull(error, "error");
        Preconditions.checkNotNull(requestSource, "requestSource");

        reportToPmetWithSource(PreloadMetrics.ASSOCIATE_TAG_ERROR,
                               ImmutableList.<MetricParameter>of(error),
                               requestSource);
    }

    /**
     * The reason, for example NO_VCR, is sent as "NoVcr" alongside the request source, so each
     * cause can be counted per source.
     */
    public void reportMarketTagUnavailable(@Nonnull final MarketTagUnavailableReason reason,
                                                  @Nonnull final AssociateTagRequestSource requestSource) {
        Preconditions.checkNotNull(reason, "reason");
        Preconditions.checkNotNull(requestSource, "requestSource");

        reportToPmetWithSource(PreloadMetrics.MARKET_TAG_UNAVAILABLE,
                               ImmutableList.<MetricParameter>of(reason),
                               requestSource);
    }

    /**
     * Unlike the tag methods, no request source is passed here; the value template is built from a
     * single null parameter.
     */
    public void reportPartnerNameLookup(@Nonnull final PartnerNameLookupResult result) {
        Preconditions.checkNotNull(result, "result");

        Profiler.reportCounterWithParameters(PreloadMetrics.PARTNER_NAME_LOOKUP,
                                             ImmutableList.<MetricParameter>of(result),
                                             MetricValueTemplates.combineIndividualParameters((MetricParameter) null));
    }

    /**
     * Shared by the four tag methods: the event-specific parameters go in the parameter list, and
     * the template combines a null first slot with the request source.
     */
    private static void reportToPmetWithSource(@Nonnull final PreloadMetrics metrics,
                                               @Nonnull final ImmutableList<MetricParameter> parameters,
                                               @Nonnull final AssociateTagRequestSource requestSource) {
        Profiler.reportCounterWithParameters(metrics,
                                             parameters,
                                             MetricValueTemplates.combineIndividualParameters(null, requestSource));
    }

    /**
     * The result obtained when trying to lookup the Partner Name from the file system.
     */
    public enum PartnerNameLookupResult implements MetricParameter {
        /**
         * The partner name was found on the file system.
         */
        FOUND_ON_DISK("Success:FoundOnDisk"),

        /**
         * The partner name was found in the apk application resources.
         */
        FOUND_IN_RESOURCES("Success:FoundInApk"),

        /**
         * The partner name was not found in the file system.
         */
        NOT_FOUND("Failure:NotFound");

        /**
         * Fixed text sent with the metric for this constant.
         */
        private final String mMetricName;

        PartnerNameLookupResult(@Nonnull final String metricName) {
            mMetricName = Preconditions.checkNotNull(metricName, "metricName");
        }

        @Nonnull
        @Override
        public String toReportableString() {
            // Returns the constructor string, for example "Success:FoundOnDisk" for FOUND_ON_DISK;
            // the Success or Failure prefix separates found outcomes from NOT_FOUND.
            return mMetricName;
        }
    }

    /**
     * Where a found partner name was read from; used as the parameter of a success report.
     */
    public enum PartnerNameSource implements MetricParameter {
        /**
         * The partner name was retrieved from the preload library
         */
        PRELOAD_MANAGER("PreloadLibrary"),

        /**
         * The partner name was retrieved from the file system
         */
        FILE_SYSTEM("FileSystem");

        private final String mMetricName;

        PartnerNameSource(@Nonnull final String metricName) {
            mMetricName = Preconditions.checkNotNull(metricName, "metricName");
        }

        @Nonnull
        @Override
        public String toReportableString() {
            // PRELOAD_MANAGER reports as "PreloadLibrary" and FILE_SYSTEM as "FileSystem".
            return mMetricName;
        }
    }

    /**
     * Why an associate tag request failed; used as the parameter of an error report.
     */
    public enum AssociateTagError implements MetricParameter {
        /**
         * No associate tag was set
         */
        NO_TAG_SET("NoTagSet"),

        /**
         * The associate tag was not found
         */
        NOT_FOUND("NotFound");

        private final String mMetricName;

        AssociateTagError(@Nonnull final String metricName) {
            mMetricName = Preconditions.checkNotNull(metricName, "metricName");
        }

        @Nonnull
        @Override
        public String toReportableString() {
            return mMetricName;
        }
    }

    /**
     * Why a market tag could not be obtained; for example, NO_VCR_STRING reports as "NoVcrString".
     */
    public enum MarketTagUnavailableReason implements MetricParameter {
        /**
         * The identity was not initialized.
         */
        NOT_INITIALIZED("IdentityNotInitialized"),

        /**
         * The user was empty
         */
        NO_USER("NoUser"),

        /**
         * The VCR was empty
         */
        NO_VCR("NoVcr"),

        /**
         * The VCR string was empty
         */
        NO_VCR_STRING("NoVcrString");

        private final String mMetricName;

        MarketTagUnavailableReason(@Nonnull final String metricName) {
            mMetricName = Preconditions.checkNotNull(metricName, "metricName");
        }

        @Nonnull
        @Override
        public String toReportableString() {
            return mMetricName;
        }
    }
}
