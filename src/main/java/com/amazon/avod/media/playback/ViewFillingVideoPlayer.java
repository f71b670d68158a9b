/*
 * Wraps a video player so that, when rendering targets a view rather than a surface, video is
 * drawn inside a full-size RelativeLayout inserted at index 0 of the caller's parent view, with a
 * black full-size background at index 0 of that layout. setRenderingSettings must be called before
 * start, which checks for it; the stored settings let terminate later detach the layout from the
 * same parent. All view changes are posted to the UI handler and run later, while the super calls
 * run at once.
 */
package com.amazon.avod.media.playback;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.Handlers;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Forces a given view to be filling.
 *
 * <p>Will do so by putting it in a RelativeLayout. Adding backgroundViews can be done adding to this RelativeLayout.
 * This object will remove the RelativeLayout when playback has finished if a surface is not in use.
 */
public class ViewFillingVideoPlayer extends VideoPlayerProxy {

    /**
     * Null until setRenderingSettings is called; terminate only detaches the layout when it is
     * non-null and has no surface.
     */
    private VideoRenderingSettings mRenderingSettings;
    private final VideoPlayer mDelegate;
    private final RelativeLayout mRelativeLayout;
    private final View mBackgroundView;
    private final Handler mUiHandler;

    public ViewFillingVideoPlayer (final VideoPlayerBase delegate, final Context appContext) {
        this(delegate, new RelativeLayout(appContext), new View(appContext), Handlers.getUIHandler());
    }

    /**
     * Package-private so the layout, background view and handler can be passed in rather than
     * built from a Context.
     */
    ViewFillingVideoPlayer(final VideoPlayer delegate, final RelativeLayout relativeLayout, final View backgroundView, final Handler handler) {
        mDelegate = delegate;
        mRelativeLayout = relativeLayout;
        mBackgroundView = backgroundView;
        mUiHandler = handler;
    }

    @Override
    protected VideoPlayer getDelegate() {
        return mDelegate;
    }

    @Override
    public void start() {
        Preconditions.checkNotNull(mRenderingSettings, "setRenderingSettings must be called before starting playback.");
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Add a black background behind the video
                RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                mBackgroundView.setBackgroundColor(Color.argb(255, 0, 0, 0));
                // An Android view can have only one parent, so a second start would fail without
                // this check; the background is added only once.
                if (mBackgroundView.getParent() == null) {
                    mRelativeLayout.addView(mBackgroundView, 0, layoutParameters);
                }
            }
        });
        // Runs before the posted background insertion, which happens later on the UI thread.
        super.start();
    }

    @Override
    public void terminate(final boolean userInitiated, @Nullable final MediaException error) {
        super.terminate(userInitiated, error);
        if (mRenderingSettings != null && mRenderingSettings.getSurface() == null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRenderingSettings.getParentView().removeView(mRelativeLayout);
                }
            });
        }
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings settings) {
        mRenderingSettings = Preconditions.checkNotNull(settings, "settings");
        // With no surface, the layout is attached to the caller's parent and the delegate is given
        // settings built on the layout.
        if (mRenderingSettings.getSurface() == null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    mRenderingSettings.getParentView().addView(mRelativeLayout, 0, layoutParameters);
                }
            });
            super.setRenderingSettings(new VideoRenderingSettings(mRelativeLayout));
        } else {
            // With a surface, the caller's settings pass through unchanged and no layout is added.
            super.setRenderingSettings(mRenderingSettings);
        }
    }

}
