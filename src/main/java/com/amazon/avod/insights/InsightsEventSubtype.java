package com.amazon.avod.insights;

import javax.annotation.Nonnull;

/**
 * An enum that represents different InsightsEvent subtypes and their corresponding
 * reportable names.
 */
public enum InsightsEventSubtype {
    /**
     * These strings are sent as the eventSubtype, so renaming one changes the reported values.
     */
    AUTO_DOWNLOADS_SETTINGS("AutoDownloadsSettings"),
    DOWNLOAD_TITLE_INFO("DownloadTitleInfo");

    private final String mReportableName;

    private InsightsEventSubtype(@Nonnull final String reportableName) {
        mReportableName = reportableName;
    }

    @Nonnull
    public String toReportableString() {
        return mReportableName;
    }
}
