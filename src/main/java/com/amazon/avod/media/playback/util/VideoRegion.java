package com.amazon.avod.media.playback.util;

/**
 * The definition of a rectangular video region being rendered.
 */
public class VideoRegion {

    private final int mFromTop;

    private final int mFromLeft;

    private final int mWidth;

    private final int mHeight;

    /**
     * Creates a video region.
     * 
     * @param fromTop
     *            The offset from the top of the display
     * @param fromLeft
     *            The offset from the left of the display
     * @param width
     *            The width of the video
     * @param height
     *            The height of the video
     */
    public VideoRegion(final int fromTop, final int fromLeft, final int width, final int height) {
        // Values are stored unchecked, so negative offsets or sizes are kept as given.
        mFromTop = fromTop;
        mFromLeft = fromLeft;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Get the top of the region.
     * 
     * @return the top
     */
    public int getFromTop() {
        return mFromTop;
    }

    /**
     * Get the left of the region
     * 
     * @return the left
     */
    public int getFromLeft() {
        return mFromLeft;
    }

    /**
     * Get video width
     * 
     * @return the width
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Get video height
     * 
     * @return the height
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Get a linearly interpolated video region
     * 
     * @param videoRegion
     *            The ending video region
     * @param d
     *            How close we are to the ending region, between 0 and 1
     * @return The interpolated video region
     */
    public VideoRegion interpolate(final VideoRegion videoRegion, final float d) {
        // d is not clamped. Values outside 0..1 extrapolate beyond the two regions.
        int newX = interpolate(getFromLeft(), videoRegion.getFromLeft(), d);
        int newY = interpolate(getFromTop(), videoRegion.getFromTop(), d);
        int newWidth = interpolate(getWidth(), videoRegion.getWidth(), d);
        int newHeight = interpolate(getHeight(), videoRegion.getHeight(), d);
        // The constructor takes top before left, so newY must come before newX here.
        return new VideoRegion(newY, newX, newWidth, newHeight);
    }

    @Override
    public String toString() {
        return "[from top=" + mFromTop + ", from left=" + mFromLeft + ", width=" + mWidth + ", height=" + mHeight + "]";
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        VideoRegion videoRegion = (VideoRegion) obj;
        return (mFromTop == videoRegion.mFromTop) && (mFromLeft == videoRegion.mFromLeft)
               && (mWidth == videoRegion.mWidth) && (mHeight == videoRegion.mHeight);
    }

    /**
     * Uses the same four fields as equals, so equal regions hash equally.
     */
    @Override
    public int hashCode() {
        int result = mFromTop;
        result = (31 * result) + mFromLeft;
        result = (31 * result) + mWidth;
        result = (31 * result) + mHeight;
        return result;
    }

    /**
     * Truncates toward zero. For example, 100 to 200 at d = 0.25 gives 125, and 0 to 10 at d =
     * 0.33 gives 3, not 3.3.
     */
    private static int interpolate(final int original, final int newValue, final float d) {
        int diff = newValue - original;
        return original + (int) (diff * d);
    }

}
