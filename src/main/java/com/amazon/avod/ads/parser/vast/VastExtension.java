package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nullable;

/**
 * A VAST Extension element. Skippable extensions carry a skip offset and a minimum ad length; any other
 * extension keeps only its text.
 */
public class VastExtension {
    private final String mType;
    private final String mData;
    private final VastTimeSpan mMinAdLength;
    private final VastExtensionSkipOffset mSkipOffset;
    private final String mTitle;

    public VastExtension(@Nullable final String type, @Nullable final String data, @Nullable final VastTimeSpan minAdLength,
            @Nullable final VastExtensionSkipOffset skipOffset, @Nullable final String title) {
        mType = type;
        mData = data;
        mMinAdLength = minAdLength;
        mSkipOffset = skipOffset;
        mTitle = title;
    }

    @Nullable
    public String getExtensionType() {
        return mType;
    }

    @Nullable
    public VastTimeSpan getMinAdLength() {
        return mMinAdLength;
    }

    @Nullable
    public VastExtensionSkipOffset getSkipOffset() {
        return mSkipOffset;
    }
}
