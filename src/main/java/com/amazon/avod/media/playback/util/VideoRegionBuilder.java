package com.amazon.avod.media.playback.util;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Builds a {@link VideoRegion} from {@link VideoRegionRules}: the region starts at the rules'
 * top-left corner and is the largest one of the video's aspect ratio that fits between that corner
 * and the given right and bottom edges.
 */
public class VideoRegionBuilder {
    private final VideoRegionRules mRules;

    @Nonnull
    public static VideoRegionBuilder fromVideoRegionRules(@Nonnull final VideoRegionRules rules) {
        return new VideoRegionBuilder(Preconditions.checkNotNull(rules, "rules"));
    }

    private VideoRegionBuilder(@Nonnull final VideoRegionRules rules) {
        mRules = rules;
    }

    /**
     * @param aspectRatio the video's width divided by its height
     * @param right the right edge of the area the video may use, e.g. the screen width
     * @param bottom the bottom edge of the area the video may use, e.g. the screen height
     */
    @Nonnull
    public VideoRegion build(final float aspectRatio, final int right, final int bottom) {
        final int availableWidth = Math.max(0, right - mRules.getLeft());
        final int availableHeight = Math.max(0, bottom - mRules.getTop());
        if (!(aspectRatio > 0) || Float.isInfinite(aspectRatio)) {
            return new VideoRegion(mRules.getTop(), mRules.getLeft(), availableWidth, availableHeight);
        }
        int width = availableWidth;
        int height = Math.round(width / aspectRatio);
        if (height > availableHeight) {
            height = availableHeight;
            width = Math.round(height * aspectRatio);
        }
        return new VideoRegion(mRules.getTop(), mRules.getLeft(), width, height);
    }
}
