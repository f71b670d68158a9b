package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A MetricParameter holding the name of the CDN.
 */
public class CdnPivot implements MetricParameter {
    /**
     * Nullable, so a missing CDN name is reported as the shared 'unavailable' value.
     */
    private final String mCdn;
    private final Set<String> mCdnPivotsWhitelist;

    public CdnPivot(@Nullable final String cdn, @Nonnull final Set<String> cdnPivotsWhitelist) {
        mCdn = cdn;
        // Fails at construction on a null whitelist, so toReportableString() never has to deal
        // with it.
        this.mCdnPivotsWhitelist = Preconditions.checkNotNull(cdnPivotsWhitelist, "cdnPivotsWhitelist");
    }

    /**
     * @return The 'unavailable' reportable string if the cdn name is null.
     * Otherwise return the value 'Other' for CDNs that are not whitelisted, to reduce cardinality.
     */
    @Nonnull
    @Override
    public String toReportableString() {
        if (mCdn != null) {
            // CDN names outside the whitelist are reported as "Other", so the distinct values stay
            // limited to the whitelist entries, "Other" and 'unavailable'.
            return new ReportableString(mCdn, mCdnPivotsWhitelist, "Other").toReportableString();
        } else {
            return PlaybackPmetMetricReporter.UNAVAILABLE_REPORTABLE_STRING.toReportableString();
        }
    }
}
