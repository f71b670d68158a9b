package com.amazon.avod.playbackclient.trickplay.download;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * What a title's trickplay images are: each image's file by the timecode (ms) it shows, and the
 * image size in pixels.
 */
public class TrickplayManifest {
    private final ImmutableSortedMap<Long, String> mTimecodeToFilepathMap;
    private final int mImageWidth;
    private final int mImageHeight;

    public TrickplayManifest(@Nonnull final Map<Long, String> timecodeToFilepathMap, final int imageWidth, final int imageHeight) {
        mTimecodeToFilepathMap = ImmutableSortedMap.copyOf(Preconditions.checkNotNull(timecodeToFilepathMap, "timecodeToFilepathMap"));
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    @Nonnull
    public ImmutableSortedMap<Long, String> getTimecodeToFilepathMap() {
        return mTimecodeToFilepathMap;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }
}
