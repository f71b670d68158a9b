package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Live ad tracking (TEVS) response part holding the "avails" list; unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveAdTracking {
    private final List<Avails> mAvails;

    @JsonCreator
    public LiveAdTracking(@JsonProperty("avails") @Nullable final List<Avails> avails) {
        mAvails = avails;
    }

    @Nullable
    public List<Avails> getAvails() {
        return mAvails;
    }
}
