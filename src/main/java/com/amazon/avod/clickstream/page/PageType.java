/*
 * Lists the page types clickstream reports, each holding the string sent for it.
 */
package com.amazon.avod.clickstream.page;

import com.amazon.avod.clickstream.ClickstreamConstants;
import com.amazon.avod.clickstream.ClickstreamParam;
import com.google.common.base.Preconditions;

/**
 * Reportable page type parameter.
 */
public enum PageType implements ClickstreamParam {
    DETAIL("Detail");

    private final String mReportableString;

    PageType(final String reportableString) {
        // Runs once for each constant when the enum loads, so a reportable string over the
        // PAGE_TYPE limit stops the enum from loading at all; it is never sent.
        Preconditions.checkArgument(reportableString.length() <= ClickstreamConstants.LengthLimits.PAGE_TYPE,
                "PageType length limit exceeded.");
        mReportableString = reportableString;
    }

    @Override
    public String getReportableString() {
        return mReportableString;
    }
}
