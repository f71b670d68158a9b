/*
 * Mutable holder for the video surface, its parent layout and the subtitle view, shared by the
 * controller and the player that the presentation factory builds. Each getter returns null until
 * its setter has run.
 */
package com.amazon.avod.playback.sye;

import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holder for the video SurfaceView, its parent layout and the subtitle view.
 */
class SyeViewHolder {

    private SurfaceView mView;
    private RelativeLayout mParent;
    private SyeClosedCaptionView mSubtitleView;

    @Nullable
    public SurfaceView getVideoView() {
        return mView;
    }

    /**
     * The setters reject null, so a view can be replaced with another one but never cleared back
     * to null.
     */
    public void setVideoView(@Nonnull final SurfaceView view) {
        mView = Preconditions.checkNotNull(view, "view");
    }

    @Nullable
    public RelativeLayout getParent() {
        return mParent;
    }

    public void setParent(@Nonnull final RelativeLayout parent) {
        mParent = Preconditions.checkNotNull(parent, "parent");
    }

    @Nullable
    public SyeClosedCaptionView getSubtitleView() {
        return mSubtitleView;
    }

    public void setSubtitleView(@Nonnull final SyeClosedCaptionView subtitleView) {
        mSubtitleView = Preconditions.checkNotNull(subtitleView, "subtitleView");
    }
}
