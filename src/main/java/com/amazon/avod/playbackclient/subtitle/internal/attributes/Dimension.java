package com.amazon.avod.playbackclient.subtitle.internal.attributes;

import com.google.common.base.MoreObjects;

/**
 * A subtitle region's point or size, as percentages of the display's width (x) and height (y).
 */
public class Dimension {
    private final double mX;
    private final double mY;

    public Dimension(final double x, final double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("x", mX).add("y", mY).toString();
    }
}
