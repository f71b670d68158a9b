package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A MetricParameter holding the name of the origin.
 */
public class OriginPivot implements MetricParameter {

    /**
     * Nullable, so a missing origin is reported as the shared 'unavailable' value.
     */
    private final String mOrigin;
    private final Set<String> mOriginPivotsWhitelist;

    public OriginPivot(@Nullable final String origin, @Nonnull final Set<String> originPivotsWhitelist) {
        mOrigin = origin;
        // Fails at construction on a null whitelist, so toReportableString() never has to deal
        // with it.
        this.mOriginPivotsWhitelist = Preconditions.checkNotNull(originPivotsWhitelist, "originPivotsWhitelist");
    }

    /**
     * @return The 'unavailable' reportable string if the origin is null.
     * Otherwise return the value 'Other' for origins that are not whitelisted, to reduce cardinality.
     */
    @Nonnull
    @Override
    public String toReportableString() {
        if (mOrigin != null) {
            // Origins outside the whitelist are reported as "Other", so the distinct values stay
            // limited to the whitelist entries, "Other" and 'unavailable'.
            return new ReportableString(mOrigin, mOriginPivotsWhitelist, "Other").toReportableString();
        } else {
            return PlaybackPmetMetricReporter.UNAVAILABLE_REPORTABLE_STRING.toReportableString();
        }
    }
}
