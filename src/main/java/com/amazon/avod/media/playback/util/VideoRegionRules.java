package com.amazon.avod.media.playback.util;

/**
 * Where on the screen a caller wants the video: the top-left corner of the region, in screen
 * pixels. The video then fills as much of the screen right of and below that corner as its
 * aspect ratio allows (see {@link VideoRegionBuilder}).
 */
public class VideoRegionRules {
    private int mLeft;
    private int mTop;

    public VideoRegionRules left(final int left) {
        mLeft = left;
        return this;
    }

    public VideoRegionRules top(final int top) {
        mTop = top;
        return this;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    @Override
    public String toString() {
        return String.format("VideoRegionRules(left=%d, top=%d)", mLeft, mTop);
    }
}
