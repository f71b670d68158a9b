package com.amazon.avod.clickstream;

/**
 * Reportable hit type parameter: a page being shown or a touch on a page.
 */
public enum HitType implements ClickstreamParam {
    PAGE_HIT("pageHit"),
    PAGE_TOUCH("pageTouch");

    private final String mReportableString;

    HitType(final String reportableString) {
        mReportableString = reportableString;
    }

    @Override
    public String getReportableString() {
        return mReportableString;
    }
}
