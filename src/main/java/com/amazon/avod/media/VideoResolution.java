package com.amazon.avod.media;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;

/**
 * The size of a video in pixels, with its display aspect ratio when known (-1 when unknown).
 */
public class VideoResolution {
    /**
     * Aspect ratio of a resolution whose display aspect ratio is not known.
     */
    private static final double UNKNOWN_ASPECT_RATIO = -1.0;

    /**
     * The resolution bands of video, from the smallest size that belongs to each.
     */
    public enum ResolutionBand implements MetricParameter {
        UNKNOWN(0, 0),
        SD(1, 1),
        HD(1280, 720),
        HD_1080P(1920, 1080),
        ULTRA_HD(3840, 2160);

        private final int mMinWidth;
        private final int mMinHeight;

        ResolutionBand(final int minWidth, final int minHeight) {
            mMinWidth = minWidth;
            mMinHeight = minHeight;
        }

        public int getMinWidth() {
            return mMinWidth;
        }

        public int getMinHeight() {
            return mMinHeight;
        }

        /**
         * @return whether a picture of the given size reaches this band.
         */
        public boolean satisfiesOrExceeds(final int width, final int height) {
            return width >= mMinWidth && height >= mMinHeight;
        }

        /**
         * @return whether this band fits within the given maximum size.
         */
        public boolean doesNotExceed(final int maxWidth, final int maxHeight) {
            return mMinWidth <= maxWidth && mMinHeight <= maxHeight;
        }

        @Nonnull
        @Override
        public String toReportableString() {
            return name();
        }
    }

    private final int mWidth;
    private final int mHeight;
    private final double mAspectRatio;

    public VideoResolution(final int width, final int height) {
        this(width, height, UNKNOWN_ASPECT_RATIO);
    }

    public VideoResolution(final int width, final int height, final double aspectRatio) {
        mWidth = width;
        mHeight = height;
        mAspectRatio = aspectRatio;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * @return the display aspect ratio, or -1 when it is not known.
     */
    public double getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * @return the largest band whose minimum width or height this resolution reaches (a 1920x800 letterboxed
     * video is HD_1080P); UNKNOWN for an empty resolution.
     */
    @Nonnull
    public ResolutionBand getResolutionBand() {
        final ResolutionBand[] bands = ResolutionBand.values();
        for (int i = bands.length - 1; i > 0; i--) {
            if (mWidth >= bands[i].getMinWidth() || mHeight >= bands[i].getMinHeight()) {
                return bands[i];
            }
        }
        return ResolutionBand.UNKNOWN;
    }

    /**
     * @return whether this resolution is in the SD band or a higher one
     */
    public boolean isSDOrHigher() {
        return getResolutionBand().compareTo(ResolutionBand.SD) >= 0;
    }

    /**
     * @return whether this resolution is in the HD band or a higher one
     */
    public boolean isHDOrHigher() {
        return getResolutionBand().compareTo(ResolutionBand.HD) >= 0;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("width", mWidth).add("height", mHeight).add("aspectRatio", mAspectRatio).toString();
    }
}
