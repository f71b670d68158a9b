/*
 * Holds one agency name and URL pair, read from JSON through Jackson, with either value allowed to
 * be null.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

/**
 * A URL to ping for an ad reporting agency when the title plays.
 */
public class AuditPing {
    private final String mAdReportingAgency;
    private final String mUrl;

    /**
     * Jackson builds instances through this constructor from the two named properties. A missing
     * property leaves its field null.
     */
    @JsonCreator
    public AuditPing(@JsonProperty("adReportingAgency") @Nullable final String adReportingAgency,
            @JsonProperty("url") @Nullable final String url) {
        mAdReportingAgency = adReportingAgency;
        mUrl = url;
    }

    @JsonProperty("adReportingAgency")
    @Nullable
    public String getAdReportingAgency() {
        return mAdReportingAgency;
    }

    @JsonProperty("url")
    @Nullable
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        // Prints both fields by name, with null values shown as null.
        return MoreObjects.toStringHelper(this).add("adReportingAgency", mAdReportingAgency).add("url", mUrl).toString();
    }
}
