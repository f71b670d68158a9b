package com.amazon.avod.playback.renderer;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;

import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Animates the video region from its current value toward a target, and reports each frame to the
 * listener. The animator is always created and started on the main looper.
 */
public class VideoRegionInterpolator implements ValueAnimator.AnimatorUpdateListener {

    public interface VideoRegionChangeListener {
        void onVideoRegionChanged(@Nonnull VideoRegion region);
    }

    /** Synchronization object to guard access to the region and animator fields */
    private final Object mSyncObject = new Object();

    private final Handler mUiHandler;

    private VideoRegion mTargetRegion;
    private VideoRegion mCurrentRegion;
    private final int mAnimationTimeMilliseconds;
    private ValueAnimator mAnimator;
    private VideoRegionChangeListener mListener;

    VideoRegionInterpolator(final PlaybackConfig playbackConfig, final Handler uiHandler) {
        // The configured time is truncated to whole milliseconds and held as an int.
        mAnimationTimeMilliseconds = (int)playbackConfig.getVideoRegionInterpolationTime().getTotalMilliseconds();
        mUiHandler = uiHandler;
    }

    public VideoRegionInterpolator() {
        this(PlaybackConfig.INSTANCE, Handlers.getUIHandler());
    }

    public void setListener(final VideoRegionChangeListener listener) {
        mListener = listener;
    }

    /**
     * Set the initial region, should only be done once before using the interpolator
     * @param region the initial region to set (i.e. the current position)
     */
    public void setInitialRegion(final VideoRegion region) {
        synchronized(mSyncObject) {
            mCurrentRegion = region;
            mTargetRegion = region;
        }
    }

    public void setTarget(final VideoRegion targetRegion, final boolean animate) {
        // With animate false the duration is 0, so the animator jumps to its end and reports the
        // target region.
        final long animationTime = animate ? mAnimationTimeMilliseconds : 0;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            performSetTarget(targetRegion, animationTime);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    performSetTarget(targetRegion, animationTime);
                }
            });
        }
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        VideoRegion targetPercentage;
        synchronized(mSyncObject) {
            targetPercentage = mCurrentRegion.interpolate(mTargetRegion, animation.getAnimatedFraction());
        }

        // Read once into a local so a concurrent setListener(null) cannot cause a null call. The
        // listener runs outside the lock.
        final VideoRegionChangeListener listener = mListener;
        if (listener != null) {
            DLog.logf("AnimationVideoRegion: %s percent to %s",
                    animation.getAnimatedFraction(),
                    targetPercentage);
            listener.onVideoRegionChanged(targetPercentage);
        }
    }

    /**
     * Snaps the start to the previous target and resumes at the mirrored fraction. E.g. 300 ms
     * with the old animator at fraction 0.25 gives initialValue 0.75 and a 75 ms animation.
     */
    private void performSetTarget(final VideoRegion targetRegion, final long animationTime) {
        synchronized(mSyncObject) {
            // A new target animation has been made.  We set the current region to be the existing
            // target.
            mCurrentRegion = mTargetRegion;
            mTargetRegion = targetRegion;

            // Often times we may end up changing the target while a previous animation is in
            // progress, so construct the animation to start where the last one ended.
            float initialValue = 0;
            if (mAnimator != null) {
                initialValue = 1 - mAnimator.getAnimatedFraction();
                mAnimator.cancel();
                // Removing listeners stops the cancelled animator from firing further callbacks.
                mAnimator.removeAllListeners();
            }

            // Keep the rate of the animation constant, so the new animation time should be adjusted
            // by the amount left in it.
            int animationTimeLeft = (int)(animationTime * (1 - initialValue));
            mAnimator = ValueAnimator.ofFloat(initialValue, 1);
            mAnimator.setDuration(animationTimeLeft);
            mAnimator.addUpdateListener(this);

            mAnimator.start();
        }
    }
}
