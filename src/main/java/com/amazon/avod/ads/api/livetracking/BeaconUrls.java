package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * One beacon URL of a live ad tracking event; unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class BeaconUrls {
    private final String mUrl;

    @JsonCreator
    BeaconUrls(@JsonProperty("url") @Nullable final String url) {
        mUrl = url;
    }

    @Nullable
    String getUrl() {
        return mUrl;
    }
}
