package com.amazon.avod.clickstream.page;

/**
 * Detailed list of possible values for the SubPageType. In cases
 * where a fixed list of values for sub page type are not known,
 * the SubPageType interface can be implemented without any restrictions.
 */
public enum SubPageTypeDetail implements SubPageType {
    LIVE_EVENT("LiveEvent"),

    // Title Type
    MOVIE("Movie"),
    SEASON("Season"),
    EPISODE("Episode"),

    // Adult Filtered Title Types
    ADULT_MOVIE("MovieAdult"),
    ADULT_SEASON("SeasonAdult");

    /**
     * This string is what gets reported, so changing it changes the logged value, while renaming
     * the constant does not.
     */
    private final String mValue;

    private SubPageTypeDetail(final String value) {
        mValue = value;
    }

    @Override public String getReportableString() {
        return mValue;
    }
}
