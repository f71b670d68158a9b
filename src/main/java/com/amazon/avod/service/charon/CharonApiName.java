/*
 * Lists each Charon downloads endpoint with two strings: a short label returned as its metric
 * parameter and the URL path a request builder targets, e.g. RELEASE gives "Release" and
 * "/cdp/mobile/downloads/release/v1".
 */
package com.amazon.avod.service.charon;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This enum has the Charon API names. To report the names to PMET, invoke {@link #toReportableString()}.
 */
public enum CharonApiName implements MetricParameter {
    RELEASE("Release", "/cdp/mobile/downloads/release/v1"),
    RECORD("Record", "/cdp/mobile/downloads/record/v1"),
    REFRESH("Refresh", "/cdp/mobile/downloads/refresh/v1"),
    SYNC("Sync", "/cdp/mobile/downloads/sync/v1");

    private final String mReportableString;
    private final String mApiPath;

    /**
     * Both strings are null-checked, so a constant declared with a null argument fails as soon as
     * the enum class initializes.
     */
    CharonApiName(@Nonnull final String reportableString, @Nonnull final String apiPath) {
        this.mReportableString = Preconditions.checkNotNull(reportableString, "reportableString");
        this.mApiPath = Preconditions.checkNotNull(apiPath, "apiPath");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableString;
    }

    @Nonnull
    public String getApiPath() {
        return mApiPath;
    }
}
