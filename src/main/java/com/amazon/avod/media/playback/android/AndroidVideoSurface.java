package com.amazon.avod.media.playback.android;

import android.content.Context;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

/**
 * Creates, manages, and destroys the video surface.
 */
public class AndroidVideoSurface {

    /**
     * Provide callbacks for surface creation/destruction
     */
    public interface CreationListener {
        /**
         * Called when surface created
         * @param surfaceHolder <link>SurfaceHolder</link> of the newly created surface
         */
        void onCreated(@Nonnull final SurfaceHolder surfaceHolder);

        /**
         * Called when surface destroyed
         * @param surfaceHolder <link>SurfaceHolder</link> of the recently destroyed surface
         */
        void onDestroyed(@Nonnull final SurfaceHolder surfaceHolder);
    }

    // Fullscreen flags used when immersive mode is disabled.
    public static final int FULLSCREEN_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    // Immersive mode API.
    public static final int IMMERSIVE_MODE_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Guards the surface view, parent layout and state flags shared between caller threads and the
     * runnables posted to the UI handler.
     */
    private final Object mMutex = new Object();
    private final Handler mUIHandler;
    private final Provider<FixedDimensionSurfaceView> mSurfaceViewProvider;
    private final Context mContext;
    @VisibleForTesting final Runnable mCreateSurfaceRunnable;
    @VisibleForTesting final Runnable mDestroyRunnable;
    @VisibleForTesting final SurfaceHolder.Callback mSurfaceCallback;

    private RelativeLayout mRelativeLayout;
    private CreationListener mCreationListener;
    private FixedDimensionSurfaceView mFixedDimensionSurfaceView;
    private final boolean mIsPlaybackSurfaceParentLayoutBlack;
    private final boolean mIsSecurePlaybackSurfaceEnabled;
    private final int mSurfaceViewSystemUIFlags;
    private boolean mCustomLayoutParamsApplied = false;
    private boolean mIsMediaOverlay;
    private boolean mDestroyCalled = false;

   @VisibleForTesting
    AndroidVideoSurface(@Nonnull final Handler uiHandler,
                        @Nonnull final Provider<FixedDimensionSurfaceView> surfaceViewProvider,
                        @Nonnull final Context context,
                        final boolean isPlaybackSurfaceParentLayoutBlack,
                        final boolean isImmersiveModeEnabled,
                        final boolean isSecurePlaybackSurfaceEnabled) {
       mSurfaceCallback = new SurfaceHolder.Callback() {
           @Override
           public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
               DLog.logf("AndroidVideoSurface size changed: width=%d height=%d",
                       width, height);
           }

           @Override
           public void surfaceCreated(final SurfaceHolder holder) {
               DLog.logf("AndroidVideoSurface surface created %s", holder);
               // mCreationListener is set in createAsync before the create runnable is posted.
               // This callback is only registered inside that runnable, so the listener is
               // non-null here.
               mCreationListener.onCreated(holder);
           }

           @Override
           public void surfaceDestroyed(final SurfaceHolder holder) {
               DLog.logf("AndroidVideoSurface surface destroyed %s", holder);
               mCreationListener.onDestroyed(holder);
           }
       };

       mCreateSurfaceRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mMutex) {
                    DLog.logf("AndroidVideoSurface create");

                    final RelativeLayout.LayoutParams layoutParams
                            = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                    final FixedDimensionSurfaceView fixedDimensionSurfaceView =
                        mSurfaceViewProvider.get();

                    // Read when the runnable runs, so the value from the most recent createAsync
                    // applies.
                    if (mIsMediaOverlay) {
                        fixedDimensionSurfaceView.setZOrderMediaOverlay(true);
                    }

                    // A secure surface is requested only when config enables it and the default
                    // display reports FLAG_SECURE.
                    if (mIsSecurePlaybackSurfaceEnabled && doesDefaultDisplaySupportSecureSurfaces()) {
                        fixedDimensionSurfaceView.setSecure(true);
                    }

                    // The callback is registered before the view joins the hierarchy. The surface
                    // is created on attach, so surfaceCreated cannot be missed.
                    fixedDimensionSurfaceView.getHolder().addCallback(mSurfaceCallback);
                    // Index 0 places the surface beneath any other children of the parent layout.
                    mRelativeLayout.addView(fixedDimensionSurfaceView, 0, layoutParams);

                    if (mIsPlaybackSurfaceParentLayoutBlack) {
                        mRelativeLayout.setBackgroundColor(Color.BLACK);
                    }

                    fixedDimensionSurfaceView.setSystemUiVisibility(mSurfaceViewSystemUIFlags);

                    setSurfaceView(fixedDimensionSurfaceView);
                }
            }
        };

        mDestroyRunnable = new Runnable() {
            @Override
            public void run() {
                DLog.logf("AndroidVideoSurface destroy");
                synchronized (mMutex) {
                    // Either field may be null if destroy runs before creation completed, or runs
                    // twice.
                    if (mRelativeLayout != null && mFixedDimensionSurfaceView != null) {
                        mRelativeLayout.removeView(mFixedDimensionSurfaceView);
                        mRelativeLayout.invalidate();
                    }
                    mRelativeLayout = null;

                    // Force release the native reference to the Surface.
                    if (mFixedDimensionSurfaceView != null && mFixedDimensionSurfaceView.getHolder() != null
                            && mFixedDimensionSurfaceView.getHolder().getSurface() != null) {
                        // The surface is released explicitly rather than waiting for the view to
                        // be detached and collected.
                        mFixedDimensionSurfaceView.getHolder().getSurface().release();
                    }

                    setSurfaceView(null);
                }
            }
        };

        mUIHandler = uiHandler;
        mSurfaceViewProvider = surfaceViewProvider;
        // Only the context is null-checked here. The handler and provider are taken as given.
        mContext = Preconditions.checkNotNull(context, "context");
        mIsPlaybackSurfaceParentLayoutBlack = isPlaybackSurfaceParentLayoutBlack;
        mIsSecurePlaybackSurfaceEnabled = isSecurePlaybackSurfaceEnabled;
        // The UI flags are fixed at construction. Config changes after that do not affect this
        // surface.
        if (isImmersiveModeEnabled) {
            mSurfaceViewSystemUIFlags = IMMERSIVE_MODE_UI_FLAGS;
        } else {
            mSurfaceViewSystemUIFlags = FULLSCREEN_UI_FLAGS;
        }
    }

    public AndroidVideoSurface(@Nonnull final Context context) {
        this(Handlers.getUIHandler(), new SurfaceViewProvider(context), context, PlaybackConfig.getInstance().isPlaybackBackgroundBlack(),
                PlaybackConfig.getInstance().isImmersiveModeEnabled(), PlaybackConfig.getInstance().isSecurePlaybackSurfaceEnabled());
    }

    /**
     * Create a video surface inside of the given relative layout
     * @param parentRelativeLayout An existing <link>RelativeLayout</link> which resides in the view hierarchy
     * @param creationListener Callback for surface events
     */
    public void createAsync(@Nonnull final RelativeLayout parentRelativeLayout,
                            @Nonnull final CreationListener creationListener,
                            boolean isMediaOverlay) {
        mCreationListener = Preconditions.checkNotNull(creationListener, "creationListener");
        mRelativeLayout = Preconditions.checkNotNull(parentRelativeLayout, "parentRelativeLayout");
        mIsMediaOverlay = isMediaOverlay;

        // The fields are assigned before posting, so the runnable sees them. All view work runs on
        // the UI thread.
        mUIHandler.post(mCreateSurfaceRunnable);
    }

    /**
     * Get the video surface
     * @return The surface view containing the video
     */
    @SuppressWarnings("PMD.AccessorClassGeneration")
    @Nullable
    public SurfaceView getSurfaceView() {
        synchronized (mMutex) {
            // Returns null as soon as destroy() is called, even though removal of the view runs
            // later on the UI thread.
            return mDestroyCalled ? null : mFixedDimensionSurfaceView;
        }
    }

    /**
     * Destroy and remove the video surface
     */
    public void destroy() {
        synchronized (mMutex) {
            // Set synchronously and never reset. After destroy, getSurfaceView always returns
            // null, even if createAsync is called again.
            mDestroyCalled = true;
        }
        mUIHandler.post(mDestroyRunnable);
    }

    /**
     * Set the surface view dimensions to the given values
     * @param width Fixed width in pixels
     * @param height Fixed height in pixels
     */
    public void setDimensions(final int width, final int height) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mMutex) {
                    if (mFixedDimensionSurfaceView != null && mFixedDimensionSurfaceView.getHolder() != null) {
                        DLog.logf("AndroidVideoSurface setDimensions width=%d height=%d", width, height);

                        // Undoes a previous setVideoRegion by restoring the centered wrap-content
                        // params used at creation.
                        if (mCustomLayoutParamsApplied) {
                            final RelativeLayout.LayoutParams layoutParams
                                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            mFixedDimensionSurfaceView.setLayoutParams(layoutParams);
                            mCustomLayoutParamsApplied = false;
                        }

                        // This also turns fit-to-screen off (see setFixedDimensions).
                        mFixedDimensionSurfaceView.setFixedDimensions(width, height);
                    }
                }
            }
        });
    }

    /**
     * Set the surface view region. A region specifies a starting point (absolute top left, i.e. from above-left corner of the
     * RelativeLayout container), and a height and width.
     * @param videoRegion Region specification
     */
    public void setVideoRegion(final VideoRegion videoRegion) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mMutex) {
                    // Skipped when no surface exists yet or it was destroyed. The region is
                    // dropped, not queued for later.
                    if (mFixedDimensionSurfaceView != null && mFixedDimensionSurfaceView.getHolder() != null) {
                        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(videoRegion.getWidth(),
                                                                                                         videoRegion.getHeight());
                        layoutParams.topMargin = videoRegion.getFromTop();
                        layoutParams.leftMargin = videoRegion.getFromLeft();

                        mFixedDimensionSurfaceView.setLayoutParams(layoutParams);
                        mFixedDimensionSurfaceView.setFixedDimensions(videoRegion.getWidth(), videoRegion.getHeight());
                        // Marks that setDimensions must restore the centered layout before
                        // applying plain dimensions.
                        mCustomLayoutParamsApplied = true;

                        DLog.logf("AndroidVideoSurface setVideoRegion %s", videoRegion);
                    }
                }
            }
        });
    }

    /**
     * Optionally turn on/off the flag to fit the video frame to the screen, such that the aspect ratio will be maintained and no part of the
     * video will be altered. When false, the video output surface's fixed dimensions will be applied.
     * @param fitToScreen Whether to fit the video frame to the screen
     */
    public void setFitToScreen(final boolean fitToScreen) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mMutex) {
                    if (mFixedDimensionSurfaceView != null && mFixedDimensionSurfaceView.getHolder() != null) {
                        mFixedDimensionSurfaceView.setFitToScreen(fitToScreen);
                    }
                }
            }
        });
    }

    private boolean doesDefaultDisplaySupportSecureSurfaces() {
        final DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        // A missing DisplayManager or default display counts as not supporting secure surfaces.
        final Display defaultDisplay = displayManager != null ? displayManager.getDisplay(Display.DEFAULT_DISPLAY) : null;

        return defaultDisplay != null
                && (defaultDisplay.getFlags() & Display.FLAG_SECURE) == Display.FLAG_SECURE;
    }

    /**
     * Sets the current surface view
     * @param surfaceView The surface view, or null to clear it
     */
    protected void setSurfaceView(final FixedDimensionSurfaceView surfaceView) {
        mFixedDimensionSurfaceView = surfaceView;
    }

    private static final class SurfaceViewProvider implements Provider<FixedDimensionSurfaceView> {

        private final Context mContext;

        public SurfaceViewProvider(final Context context) {
            mContext = context;
        }

        @Override
        public FixedDimensionSurfaceView get() {
            return new FixedDimensionSurfaceView(mContext);
        }
    }

    /**
     * A {@link SurfaceView} with control over dimensions.
     */

    @SuppressWarnings("javadoc")
    static class FixedDimensionSurfaceView extends SurfaceView {

        /**
         * Up to 1% aspect-ratio mismatch is accepted without resizing the surface.
         */
        private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;
        /**
         * 0 means the aspect ratio is still unknown, and -1 means no fixed size has been set.
         */
        private float mVideoAspectRatio = 0f;
        private int mFixedWidth = -1;
        private int mFixedHeight = -1;
        private boolean mFitToScreen;

        public FixedDimensionSurfaceView(final Context context) {
            super(context);
        }

        /**
         * Set the specific video dimensions for this particular view.
         */
        public void setFixedDimensions(final int videoWidth, final int videoHeight) {
            mFixedWidth = videoWidth;
            mFixedHeight = videoHeight;
            mFitToScreen = false;
            // Zero or negative sizes keep the previous aspect ratio but are still stored as the
            // fixed size. For example, 1920x1080 gives 1.777.
            if ((videoWidth > 0) && (videoHeight > 0)) {
                mVideoAspectRatio = videoWidth / (float) videoHeight;
            }
            requestLayout();
        }

        public void setFitToScreen(final boolean fitToScreen) {
            mFitToScreen = fitToScreen;
            requestLayout();
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            if (mFitToScreen) {
                // Fit-to-screen needs a known aspect ratio, so until then the default measurement
                // is used.
                if (mVideoAspectRatio <= 0) {
                    // Video aspect ratio not set yet.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Get the space assigned to the video by the previous layout pass.
                int spaceForVideoWidthPx = getMeasuredWidth();
                int spaceForVideoHeightPx = getMeasuredHeight();

                if (spaceForVideoWidthPx <= 0 || spaceForVideoHeightPx <= 0) {
                    // No usable space measured yet, so just do whatever the super class
                    // wants.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // When the video surface isn't the right aspect ratio, Android will
                // stretch-to-fill by default.  Check if the assigned space would result in a
                // stretched surface.  If so, reduce either the height or width to match the aspect
                // ratio.
                final float spaceForVideoAspectRatio =
                        spaceForVideoWidthPx / (float) spaceForVideoHeightPx;

                // For example, a video of 1.778 (16:9) in a 1080x1080 space gives 1.778 / 1.0 - 1
                // = 0.778. Positive means the video is wider than the space.
                final float aspectRatioDeformationFraction =
                        (mVideoAspectRatio / spaceForVideoAspectRatio) - 1.0f;
                if (Math.abs(aspectRatioDeformationFraction) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                if (aspectRatioDeformationFraction > 0) {
                    // Video too wide.  Reduce height.
                    spaceForVideoHeightPx = (int) (spaceForVideoWidthPx / mVideoAspectRatio);
                } else {
                    // Video too tall.  Reduce width.
                    spaceForVideoWidthPx = (int) (spaceForVideoHeightPx * mVideoAspectRatio);
                }

                // Continuing the example: the height becomes (int) (1080 / 1.778) = 607, so the
                // width stays 1080 and the surface is 1080x607.
                super.onMeasure(MeasureSpec.makeMeasureSpec(spaceForVideoWidthPx, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(spaceForVideoHeightPx, MeasureSpec.EXACTLY));
            } else if (mFixedWidth >= 0 && mFixedHeight >= 0) {
                setMeasuredDimension(mFixedWidth, mFixedHeight);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
