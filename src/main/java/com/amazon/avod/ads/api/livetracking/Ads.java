package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Live ad tracking (TEVS) response part holding the "trackingEvents" list; unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ads {
    private final List<TrackingEvents> mTrackingEvents;

    @JsonCreator
    public Ads(@JsonProperty("trackingEvents") @Nullable final List<TrackingEvents> trackingEvents) {
        mTrackingEvents = trackingEvents;
    }

    @Nullable
    List<TrackingEvents> getTrackingEvents() {
        return mTrackingEvents;
    }
}
