package com.amazon.avod.perf;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A {@link Marker} for the load of one page; its name also names the page in page cache
 * metrics.
 */
public class PageMarker extends Marker implements MetricParameter {
    private final String mPageName;

    public PageMarker(@Nonnull final String pageName) {
        super(pageName);
        mPageName = Preconditions.checkNotNull(pageName, "pageName");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mPageName;
    }
}
