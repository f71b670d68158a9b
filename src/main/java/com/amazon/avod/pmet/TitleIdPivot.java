/*
 * Builds the title id pivot segment of a PMET metric name: a colon separator followed by the title
 * id as filtered through the whitelist, or the shared unavailable string when no title id is
 * known.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TitleIdPivot implements MetricParameter {
    private final String mTitleId;
    private final Set<String> mTitleIdPivotsWhitelist;

    public TitleIdPivot(@Nullable final String titleId, @Nonnull final Set<String> titleIdPivotsWhitelist) {
        mTitleId = titleId;
        // A null whitelist fails here at construction rather than later during reporting.
        mTitleIdPivotsWhitelist = Preconditions.checkNotNull(titleIdPivotsWhitelist, "titleIdPivotsWhitelist");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        if (mTitleId != null) {
            // The title id and whitelist go to ReportableString with "Other" as its fallback
            // value.
            final ReportableString reportableTitleId = new ReportableString(mTitleId, mTitleIdPivotsWhitelist, "Other");
            return String.format("%s%s", Separator.COLON.toReportableString(), reportableTitleId.toReportableString());
        }

        return PlaybackPmetMetricReporter.UNAVAILABLE_REPORTABLE_STRING.toReportableString();
    }
}
