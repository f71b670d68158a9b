/*
 * Extends the wrapper linear's tracking events, video clicks and icons with what only an inline ad
 * carries: the ad's duration, an optional skip offset and the media files to choose from.
 */
package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Linear element of an InLine ad: a wrapper linear plus the duration, skip offset and media files.
 */
public class VastInlineLinear extends VastWrapperLinear {
    private final VastTimeSpan mDuration;
    private final VastOffset mSkipOffset;
    private final List<VastMediaFile> mMediaFiles;

    public VastInlineLinear(@Nonnull final List<VastTracking> trackingEvents, @Nullable final VastVideoClicks videoClicks,
            @Nonnull final List<VastIcon> icons, @Nonnull final VastTimeSpan duration, @Nullable final VastOffset skipOffset,
            @Nonnull final List<VastMediaFile> mediaFiles) {
        // The three shared parts go to the superclass, whose getters serve them; only the inline
        // fields are set here.
        super(trackingEvents, videoClicks, icons);
        mDuration = duration;
        mSkipOffset = skipOffset;
        mMediaFiles = mediaFiles;
    }

    @Nonnull
    public VastTimeSpan getDuration() {
        return mDuration;
    }

    @Nullable
    public VastOffset getSkipOffset() {
        return mSkipOffset;
    }

    @Nonnull
    public List<VastMediaFile> getMediaFiles() {
        return mMediaFiles;
    }
}
