package com.amazon.avod.media.framework.playback.util;

import android.widget.RelativeLayout;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Handles identifying the correct zoom rectangle for a given video resolution and screen size.
 */
public class ZoomCalculator {
    /**
     * Position -1,-1 with zero size keeps the video out of view. It is returned for the INVISIBLE
     * zoom level.
     */
    private static final VideoRegion OFF_SCREEN_REGION = new VideoRegion(-1, -1, 0, 0);
    /**
     * This is the tolerance for comparing aspect ratios held as doubles.
     */
    private static final Double DELTA = 0.01;

    private final int mScreenWidth;
    private final int mScreenHeight;
    private final VideoRegion mScreenVideoRegion;

    /**
     * These stay zero until setVideoResolution is called, and getVideoRegion divides by them. Call
     * setVideoResolution first.
     */
    private int mVideoResolutionHeight;
    private int mVideoResolutionWidth;

    /**
     * When attaching to a view, we use that view's height and width to override the actual
     * screen's height and width.
     */
    private RelativeLayout mParentRelativeLayout;

    /**
     * Constructor.
     */
    public ZoomCalculator(final DeviceConfiguration deviceConfiguration) {
        mScreenWidth = deviceConfiguration.getScreenWidth();
        mScreenHeight = deviceConfiguration.getScreenHeight();

        // Create a whole-screen video region
        mScreenVideoRegion = new VideoRegion(0, 0, mScreenWidth, mScreenHeight);
    }

    /**
     * @return whole-screen video region (0, 0, width, height)
     */
    @Nonnull
    public VideoRegion getVideoRegionForScreenSize() {
        return mScreenVideoRegion;
    }

    /**
     * When we attach our VideoSurface to a view, use the provided parent view's height/width in
     * place of the screen's actual height width. Useful for non-full-screen VideoSurfaces.
     *
     * @param parentRelativeLayout Parent view
     */
    public void setParentLayoutOverride(@Nonnull final RelativeLayout parentRelativeLayout) {
        mParentRelativeLayout = Preconditions.checkNotNull(parentRelativeLayout, "parentRelativeLayout");
    }

    /**
     * Set the video resolution this Calculator is to work against.
     * @param videoResolution Video resolution.
     */
    public void setVideoResolution(@Nonnull final VideoResolution videoResolution) {
        mVideoResolutionWidth = videoResolution.getWidth();
        // An aspect ratio of -1 means it is unknown; fall back to the reported height
        if (Math.abs(videoResolution.getAspectRatio() - -1.0) > DELTA) {
            // The height is derived from width and aspect ratio. For example, width 1440 with
            // aspect 16/9 gives 810, truncated toward zero.
            mVideoResolutionHeight = (int) (mVideoResolutionWidth / videoResolution.getAspectRatio());
        } else {
            mVideoResolutionHeight = videoResolution.getHeight();
        }
    }

    /**
     * Find the usable width; either use the screen's width, or the override from
     * #setParentLayoutOverride.
     * @return Screen width pixels.
     */
    private int getUsableScreenWidth() {
        // A view that has not been laid out reports 0, so the physical screen size is used until
        // then.
        if (mParentRelativeLayout != null && mParentRelativeLayout.getWidth() > 0) {
            return mParentRelativeLayout.getWidth();
        }

        return mScreenWidth;
    }

    /**
     * Find the usable height; either use the screen's height, or the override from
     * #setParentLayoutOverride.
     * @return Screen height pixels.
     */
    private int getUsableScreenHeight() {
        if (mParentRelativeLayout != null && mParentRelativeLayout.getHeight() > 0) {
            return mParentRelativeLayout.getHeight();
        }

        return mScreenHeight;
    }

    /**
     * Get a video region for the specified zoom.
     * @param zoomLevel PlaybackZoomLevel for the desired output region.
     * @return VideoRegion for rendering at the specified zoom level.
     */
    @Nonnull
    public VideoRegion getVideoRegion(@Nonnull final PlaybackZoomLevel zoomLevel) {
        // NO_ZOOM throws IllegalArgumentException, and its ratio is only used as the threshold
        // between shrinking and enlarging below.
        Preconditions.checkArgument(zoomLevel != PlaybackZoomLevel.NO_ZOOM,
                "No zoom is not supported by the ZoomCalculator.");

        if (zoomLevel.getZoomLevel() == PlaybackZoomLevel.ZoomLevel.INVISIBLE) {
            return OFF_SCREEN_REGION;
        }

        PlaybackZoomLevel actualZoom = zoomLevel;

        // FULL_SCREEN may be swapped for RATIO_239_1 when the screen and video shapes nearly
        // match.
        if (zoomLevel == PlaybackZoomLevel.FULL_SCREEN) {
            actualZoom = getZoomLevelForFullScreen();
        }

        final double widthRatio = (double) getUsableScreenWidth() / mVideoResolutionWidth;
        final double heightRatio = (double) getUsableScreenHeight() / mVideoResolutionHeight;
        final double videoAspectRatio = (double) mVideoResolutionWidth / mVideoResolutionHeight;

        final double scalingFactor;
        // NATIVE fits the whole video inside the area, and FULL_SCREEN fills it with cropping. For
        // example, screen 1920x1200 with video 1920x800 gives ratios 1.0 and 1.5. NATIVE then
        // outputs 1920x800 and FULL_SCREEN outputs 2880x1200.
        if (actualZoom.getZoomLevel() == PlaybackZoomLevel.ZoomLevel.NATIVE) {
            scalingFactor = Math.min(widthRatio, heightRatio);
        } else if (actualZoom.getZoomLevel() == PlaybackZoomLevel.ZoomLevel.FULL_SCREEN) {
            scalingFactor = Math.max(widthRatio, heightRatio);
        } else if (actualZoom.getZoomRatio() < PlaybackZoomLevel.NO_ZOOM.getZoomRatio()) {
            // A zoom ratio below NO_ZOOM's shrinks the fitted size by that ratio.
            scalingFactor = Math.min(widthRatio, heightRatio) * actualZoom.getZoomRatio();
        } else {
            // This ratio is always at least 1, so it only enlarges. For example, zoom 2.39 with a
            // 16/9 video gives about 2.39 / 1.78 = 1.34 times the fill size.
            final double relativeAspectRatio =
                    Math.max(actualZoom.getZoomRatio(), videoAspectRatio) /
                    Math.min(actualZoom.getZoomRatio(), videoAspectRatio);
            scalingFactor = Math.max(widthRatio, heightRatio) * relativeAspectRatio;
        }

        final int outputHeight = (int) (mVideoResolutionHeight * scalingFactor);
        final int outputWidth = (int) (mVideoResolutionWidth * scalingFactor);
        // Half the leftover space centers the output on each axis. An offset is negative when the
        // output exceeds the usable area, cropping evenly on both sides.
        final int topOffset = (getUsableScreenHeight() - outputHeight) / 2;
        final int leftOffset = (getUsableScreenWidth() - outputWidth) / 2;
        return new VideoRegion(topOffset, leftOffset, outputWidth, outputHeight);
    }

    private PlaybackZoomLevel getZoomLevelForFullScreen() {
        PlaybackZoomLevel actualZoom = PlaybackZoomLevel.FULL_SCREEN;
        final double screenRatio = (double) getUsableScreenWidth() / getUsableScreenHeight();
        final double videoRatio = (double) mVideoResolutionWidth / mVideoResolutionHeight;

        // When the screen and video aspect ratios are nearly equal, switch the zoom level
        // from full screen to 2.39:1.
        if (DELTA > Math.abs(screenRatio - videoRatio)) {
            actualZoom = PlaybackZoomLevel.RATIO_239_1;
            DLog.logf("Adjusting custom zoom for screen %dx%d, and video %dx%d",
                    getUsableScreenWidth(),
                    getUsableScreenHeight(),
                    mVideoResolutionWidth,
                    mVideoResolutionHeight);
        }
        return actualZoom;
    }
}
