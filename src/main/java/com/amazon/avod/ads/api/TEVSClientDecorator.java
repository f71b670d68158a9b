/*
 * Holds the advertising id, opt-out flag and consumption id as given; nothing is checked or
 * derived, and each getter returns its field unchanged.
 */
package com.amazon.avod.ads.api;

import javax.annotation.Nullable;

/**
 * The advertising parameters added to live ad tracking (TEVS) requests.
 */
public class TEVSClientDecorator {
    private final String mAdvertisingId;
    private final boolean mUserOptOutSetting;
    private final String mConsumptionId;

    public TEVSClientDecorator(@Nullable final String advertisingId, final boolean userOptOutSetting,
            @Nullable final String consumptionId) {
        mAdvertisingId = advertisingId;
        mUserOptOutSetting = userOptOutSetting;
        mConsumptionId = consumptionId;
    }

    @Nullable
    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    /**
     * Unlike the two ids, the opt-out flag has no missing state and is always a value the caller
     * chose.
     */
    public boolean getUserOptOutSetting() {
        return mUserOptOutSetting;
    }

    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }
}
