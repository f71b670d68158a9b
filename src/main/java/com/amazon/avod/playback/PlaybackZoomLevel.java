package com.amazon.avod.playback;

/**
 * Zoom levels of the video output: the fitted and filling levels, off screen, and fixed aspect ratios.
 */
public enum PlaybackZoomLevel {
    NATIVE(ZoomLevel.NATIVE, 1.0f),
    FULL_SCREEN(ZoomLevel.FULL_SCREEN, 1.0f),
    INVISIBLE(ZoomLevel.INVISIBLE, 0.0f),
    NO_ZOOM(ZoomLevel.CUSTOM, 1.0f),
    RATIO_239_1(ZoomLevel.CUSTOM, 2.39f);

    public enum ZoomLevel {
        NATIVE,
        FULL_SCREEN,
        INVISIBLE,
        CUSTOM
    }

    private final ZoomLevel mZoomLevel;
    private final float mZoomRatio;

    PlaybackZoomLevel(final ZoomLevel zoomLevel, final float zoomRatio) {
        mZoomLevel = zoomLevel;
        mZoomRatio = zoomRatio;
    }

    public ZoomLevel getZoomLevel() {
        return mZoomLevel;
    }

    public float getZoomRatio() {
        return mZoomRatio;
    }
}
