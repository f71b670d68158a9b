package com.amazon.avod.service.charon;

import com.amazon.avod.metrics.pmet.CharonMetrics;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Reports the outcome of each entry of a Charon call: Charon:Entry:&lt;api&gt; with the value
 * Success, Failure:Client[:code] or Failure:Server[:code].
 */
final class MetricReporter {
    private MetricReporter() {
    }

    static void reportEntryStatus(@Nonnull final CharonApiName apiName, @Nonnull final String titleId,
                                  @Nonnull final EntryStatus entryStatus) {
        // One parameter list per value base of the template. The builder adds the empty list of the
        // first (plain) base itself; the detailed base of a failure takes the error code.
        final ValidatedCounterMetricBuilder builder;
        if (entryStatus.isSuccess()) {
            builder = new ValidatedCounterMetricBuilder(CharonMetrics.ENTRY_SUCCESS);
        } else if (entryStatus.getServerErrorCode().isPresent()) {
            builder = new ValidatedCounterMetricBuilder(CharonMetrics.ENTRY_SERVER_FAILURE);
            builder.addValueParameter(new CharonServerMetric(entryStatus.getServerErrorCode().get()));
        } else {
            builder = new ValidatedCounterMetricBuilder(CharonMetrics.ENTRY_CLIENT_FAILURE);
            builder.addValueParameter(entryStatus.getClientErrorCode().get());
        }
        builder.addNameParameter(apiName).report();
        if (!entryStatus.isSuccess()) {
            DLog.warnf("Charon %s entry for %s failed: %s", apiName.toReportableString(), titleId, entryStatus);
        }
    }
}
