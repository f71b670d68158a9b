package com.amazon.avod.media.playback;

import android.view.Surface;
import android.widget.RelativeLayout;

import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * VideoRenderingSettings consists of the settings a VideoPlayer needs to render its video content:
 * a parent RelativeLayout and/or a Surface, the surface handling mode and the zoom level.
 */
public class VideoRenderingSettings {

    /**
     * Create when only a parent layout is given, Attach whenever a Surface is supplied.
     */
    private final SurfaceHandlingMode mSurfaceHandlingMode;

    private final RelativeLayout mParentRelativeLayout;
    private final Surface mSurface;
    private final PlaybackZoomLevel mPlaybackZoomLevel;
    private final boolean mIsMediaOverlay;
    /**
     * -1 whenever no system UI visibility is given. Only the int constructor stores any other
     * value.
     */
    private final int mSystemUIFlags;

    public VideoRenderingSettings(@Nonnull final RelativeLayout parentRelativeLayout,
                                  final boolean isMediaOverlay) {
        mParentRelativeLayout = Preconditions.checkNotNull(parentRelativeLayout, "parentRelativeLayout");
        // No Surface here, so getSurface returns null and the mode is Create.
        mSurface = null;
        mSurfaceHandlingMode = SurfaceHandlingMode.Create;
        // The zoom level is read from the config singleton when the object is built. Later config
        // changes do not affect an existing instance.
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        mIsMediaOverlay = isMediaOverlay;
        mSystemUIFlags = -1;
    }

    /**
     * Constructor for simple inline playback.
     */
    public VideoRenderingSettings(@Nonnull final RelativeLayout parentRelativeLayout) {
        // Passing -1 makes this equal to the overlay constructor called with isMediaOverlay false.
        this(parentRelativeLayout, -1);
    }

    /**
     * Constructor B. A VideoRenderingSettings object that includes a Parent RelativeLayout
     * onto which the Media Surface will be drawn.
     */
    public VideoRenderingSettings(@Nonnull final RelativeLayout parentRelativeLayout,
                                  final int systemUIVisibility) {
        mParentRelativeLayout = Preconditions.checkNotNull(parentRelativeLayout, "parentRelativeLayout");
        mSurface = null;
        mSurfaceHandlingMode = SurfaceHandlingMode.Create;
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        // Only the constructor that takes isMediaOverlay can set it to true.
        mIsMediaOverlay = false;
        mSystemUIFlags = systemUIVisibility;
    }

    /**
     * Constructor C. A VideoRenderingSettings object that includes its own Surface
     * for the video content to be rendered on.
     */
    public VideoRenderingSettings(@Nonnull final RelativeLayout parentRelativeLayout,
                                  @Nonnull final Surface surfaceSupplier) {
        mParentRelativeLayout = Preconditions.checkNotNull(parentRelativeLayout, "parentRelativeLayout");
        mSurface = Preconditions.checkNotNull(surfaceSupplier, "surface");
        mSurfaceHandlingMode = SurfaceHandlingMode.Attach;
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        mIsMediaOverlay = false;
        mSystemUIFlags = -1;
    }

    /**
     * Constructor D. A minimal VideoRenderingSettings object that includes its own Surface
     * for the video content to be rendered on, without a ParentRelativeLayout.
     */
    public VideoRenderingSettings(@Nonnull final Surface surfaceSupplier) {
        // The only constructor that leaves the parent layout null. getParentView callers must
        // handle null.
        mParentRelativeLayout = null;
        mSurface = Preconditions.checkNotNull(surfaceSupplier, "surface");
        mSurfaceHandlingMode = SurfaceHandlingMode.Attach;
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        mIsMediaOverlay = false;
        mSystemUIFlags = -1;
    }

    /**
     * @return Returns the parent RelativeLayout, or null if none was given.
     */
    @Nullable
    public RelativeLayout getParentView() {
        return this.mParentRelativeLayout;
    }

    /**
     * @return Returns the Surface to be rendered upon, instead of a RelativeLayout.
     */
    @Nullable
    public Surface getSurface() {
        return mSurface;
    }

    @Nonnull
    public SurfaceHandlingMode getSurfaceHandlingMode() {
        return mSurfaceHandlingMode;
    }

    @Nonnull
    public PlaybackZoomLevel getPlaybackZoomLevel() {
        return mPlaybackZoomLevel;
    }

    public int getSystemUIFlags() {
        return mSystemUIFlags;
    }

    public boolean isMediaOverlay() {
        return mIsMediaOverlay;
    }

}
