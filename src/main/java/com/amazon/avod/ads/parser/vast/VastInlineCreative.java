package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Creative element. Its content is one of {@link VastWrapperLinear} (or {@link VastInlineLinear}),
 * {@link VastNonLinearAds} or {@link VastCompanionAds}.
 */
public class VastInlineCreative {
    private final String mId;
    private final int mSequence;
    private final String mAdId;
    private final Object mCreative;

    public VastInlineCreative(@Nullable final String id, final int sequence, @Nullable final String adId,
            @Nonnull final Object creative) {
        mId = id;
        mSequence = sequence;
        mAdId = adId;
        mCreative = creative;
    }

    @Nullable
    public String getId() {
        return mId;
    }

    public int getSequence() {
        return mSequence;
    }

    @Nonnull
    public Object getCreative() {
        return mCreative;
    }
}
