/*
 * Adapts an ISyePlayer to the app's VideoPlayer contract for a live channel with a time-shift
 * (DVR) window. prepareAsync takes the channel from the CDN selector and starts either at the
 * requested UTC start or at live. setRenderingSettings builds the video and caption views on the
 * UI thread and records them in the view holder. seekToUTC clamps the target into the DVR window
 * using the shared timeline holder, which also answers every position query. terminatePlayback
 * stops and tears down the player, removes the views, stops the reporters and clears the CDN
 * cookies.
 */
package com.amazon.avod.playback.sye;

import android.app.Activity;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.exception.SyeException;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * VideoPlayer implementation of the SyePlayer.
 */
class SyeVideoPlayer extends VideoPlayerBase implements VideoPlayer {

    private final ISyePlayer mSyePlayer;
    private final SyeTimelineHolder mTimelineHolder;
    private final SyeCdnSelector mSyeCdnSelector;
    private final SyeConfig mConfig;
    private final Activity mActivity;
    private final Handler mUIHandler;
    private final SyeViewHolder mViewHolder;
    private final AloysiusReporterHolder mReportersHolder;
    private final PlaybackExperienceController mPlaybackExperienceController;

    /**
     * Assigned only inside the UI-thread runnable of setRenderingSettings and read by the
     * UI-thread runnable in terminatePlayback to unregister it; null until rendering settings have
     * been applied.
     */
    private MatchParentOnLayoutChange mLayoutChangeListener = null;

    public SyeVideoPlayer(@Nonnull final PlaybackListenerProxy listenerProxy,
                          @Nonnull final Activity activity,
                          @Nonnull final ISyePlayer syePlayer,
                          @Nonnull final SyeTimelineHolder timelineHolder,
                          @Nonnull final SyeViewHolder viewHolder,
                          @Nonnull final PlaybackExperienceController syeController,
                          @Nonnull final AloysiusReporterHolder aloysiusReportersHolder,
                          @Nonnull final SyeCdnSelector syeCdnSelector,
                          @Nonnull final SyeConfig syeConfig) {
        super(listenerProxy);
        mActivity = Preconditions.checkNotNull(activity, "activity");
        mSyePlayer = Preconditions.checkNotNull(syePlayer, "syePlayer");
        mTimelineHolder = Preconditions.checkNotNull(timelineHolder, "timelineHolder");
        mReportersHolder = Preconditions.checkNotNull(aloysiusReportersHolder, "reportersHolder");
        mSyeCdnSelector = Preconditions.checkNotNull(syeCdnSelector, "syeCdnSelector");
        mConfig = Preconditions.checkNotNull(syeConfig, "config");
        mViewHolder = Preconditions.checkNotNull(viewHolder, "viewHolder");
        mPlaybackExperienceController = Preconditions.checkNotNull(syeController, "syeController");

        // Bound to the activity's main looper so that view creation and removal run on the UI
        // thread even when the player methods are called from another thread.
        mUIHandler = new Handler(mActivity.getMainLooper());
    }

    @Override
    public void prepareAsync(@Nonnull final VideoSpecification videoSpecification,
                             @Nullable final File offlinePlaybackFile) throws MediaException {
        DLog.logf("prepare sye player for spec %s", videoSpecification);

        // The requested start is honoured only if it is after the channel start, older than the
        // live range, and inside the shorter window; otherwise playback starts at live.
        final SyeCdn syeCdn = mSyeCdnSelector.getCdn();
        final long position = videoSpecification.getStartTime().getTotalMilliseconds();
        final long seekMin = syeCdn.getStartUtcMillis();
        final long now = System.currentTimeMillis();
        // Taking the smaller duration keeps an accepted start inside whichever window is narrower.
        final long currentDuration = Math.min(syeCdn.getDurationMillis(), syeCdn.getDvrDurationMillis());

        // Example: live range 30,000, window 3,600,000, now 10,000,000, position 9,000,000 and
        // seekMin below it gives 9,000,000 < 9,970,000 and 1,000,000 < 3,600,000, so
        // playFromUtcTime; position 9,990,000 falls inside the live range and plays from live.
        if (seekMin < position && now - mConfig.getLiveRangeMillis() > position && now - position < currentDuration) {
            mSyePlayer.playFromUtcTime(syeCdn.getChannelId(), position);
        } else {
            mSyePlayer.playFromLive(syeCdn.getChannelId());
        }
        // The reported resolution and frame rate come from config, not from the stream.
        getEventProxy().onContentMetadataAvailable(new VideoResolution[]{
                new VideoResolution(mConfig.getMaxContentWidth(), mConfig.getMaxContentHeight())}, mConfig.getDefaultFrameRate());
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        // All view work is posted to the UI thread and runs later, so the view holder is filled
        // after this method has returned.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                final SurfaceView videoView = new SurfaceView(mActivity);
                final RelativeLayout parentView = videoRenderingSettings.getParentView();

                final RelativeLayout.LayoutParams surfacePosition = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // -1 is the value RelativeLayout expects for a boolean rule such as
                // CENTER_IN_PARENT.
                surfacePosition.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                parentView.addView(videoView, surfacePosition);
                mSyePlayer.attach(videoView);

                // The caption view is added after the surface in the same parent, so it draws
                // above the video; both views share one layout params object.
                final SyeClosedCaptionView closeCaptionView = new SyeClosedCaptionView(mActivity);
                parentView.addView(closeCaptionView, surfacePosition);
                closeCaptionView.setVideoClientView(videoView);
                mSyePlayer.attach(closeCaptionView);

                // Re-applies match-parent params whenever the parent's bounds change.
                mLayoutChangeListener = new MatchParentOnLayoutChange(videoView, closeCaptionView);
                parentView.addOnLayoutChangeListener(mLayoutChangeListener);

                // Stored so that terminatePlayback can find and detach these views.
                mViewHolder.setVideoView(videoView);
                mViewHolder.setSubtitleView(closeCaptionView);
                mViewHolder.setParent(parentView);
            }
        });
    }

    @Override
    public void start() {
        //sye player does not support pause -- got to stop and resume
        final SyePlayerState playerState = mSyePlayer.getPlayerState();
        // Loading counts as playing, so calling start during a pending load does not issue a
        // second resume.
        final boolean notPlaying = playerState != SyePlayerState.Playing
                && playerState != SyePlayerState.Loading;

        if (notPlaying) {
            mSyePlayer.playResume();
        }
    }

    @Override
    public void pause() {
        // Pause is a full stop; start later resumes through playResume.
        mSyePlayer.stop();
    }

    @Override
    public void seekTo(long ms) {
        // Only UTC-based seeks are supported; callers must use seekToUTC.
        throw new UnsupportedOperationException("sye player doesn't support seek");
    }

    @Override
    public void seekToUTC(long ms) {
        //pad the position so it does not land on the start edge of the dvr window
        final SyeCdn syeCdn = mSyeCdnSelector.getCdn();
        // A DVR duration of -1 means it is unset; checkArgument then throws
        // IllegalArgumentException.
        Preconditions.checkArgument(syeCdn.getDvrDurationMillis() != -1, "Seek duration must be set");

        // Lower bound only. Example: live 10,000,000, DVR 3,600,000, padding 5,000 gives
        // 6,405,000, so a request for 6,000,000 becomes 6,405,000.
        final long earliestSyePosition = mTimelineHolder.getLivePosUtcMillis() - syeCdn.getDvrDurationMillis() + mConfig.getSeekPaddingMillis();
        final long seekMs = Math.max(ms, earliestSyePosition);

        // Example with a live range of 30,000 and live at 10,000,000: a target of 9,980,000 is at
        // or after 9,970,000, so it plays from live and records the live position as the seek
        // position.
        if (seekMs >= mTimelineHolder.getLivePosUtcMillis() - mConfig.getLiveRangeMillis()) {
            mSyePlayer.playFromLive(syeCdn.getChannelId());
            mTimelineHolder.setSeekingPosUtcMillis(mTimelineHolder.getLivePosUtcMillis());
        } else {
            mSyePlayer.playFromUtcTime(syeCdn.getChannelId(), seekMs);
            mTimelineHolder.setSeekingPosUtcMillis(seekMs);
        }
    }

    @Override
    public void seekToUTCEncodeTime(long seekToPositionMs) {
        seekToUTC(seekToPositionMs);
    }

    @Override
    public long getCurrentPosition() {
        // All three position getters return the same UTC millisecond value, so getCurrentPosition
        // is an absolute time, not an offset.
        return mTimelineHolder.getCurrentPosUtcMillis();
    }

    @Override
    public long getCurrentPositionUTC() {
        return mTimelineHolder.getCurrentPosUtcMillis();
    }

    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        return mTimelineHolder.getCurrentPosUtcMillis();
    }

    @Override
    public int getBufferPercentage() {
        // No buffer information is available; the buffer position is reported as the current
        // position.
        return 0;
    }

    @Override
    public long getBufferPosition() {
        return getCurrentPosition();
    }

    @Override
    public long getDuration() {
        // A fixed large value widened to long, not a real content duration.
        return Integer.MAX_VALUE;
    }

    @Nonnull
    @Override
    public PlayerStatistics getPlayerStatistics() {
        return PlayerStatistics.EMPTY_PLAYER_STATS;
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return mPlaybackExperienceController;
    }

    @Override
    public void notifyUserLaunchedPlayback() {
    }

    @Override
    protected void terminatePlayback(boolean isError, @Nullable final MediaException exception) {
        // Teardown follows stop; a teardown failure is only logged, so view, reporter and cookie
        // cleanup still run.
        mSyePlayer.stop();
        try {
            mSyePlayer.teardown();
        } catch (SyeException syeException) {
            DLog.logf("failed to teardown sye player: %s", syeException.getMessage());
        }

        // removes the views from the hierarchy and releases the surface
        if (mViewHolder.getVideoView() != null) {
            // Only posted when setRenderingSettings' runnable has stored the views; the holder is
            // read again when the runnable runs.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    final RelativeLayout view = mViewHolder.getParent();
                    final SurfaceView surfaceView = mViewHolder.getVideoView();
                    final SyeClosedCaptionView closedCaptionView = mViewHolder.getSubtitleView();

                    view.removeView(surfaceView);
                    view.removeView(closedCaptionView);
                    view.removeOnLayoutChangeListener(mLayoutChangeListener);
                    view.invalidate();

                    // The surface is released only after both views are removed, and only if it
                    // exists.
                    if (surfaceView != null
                            && surfaceView.getHolder() != null
                            && surfaceView.getHolder().getSurface() != null) {
                        mViewHolder.getVideoView().getHolder().getSurface().release();
                    }
                }
            });
        }
        // Runs on the calling thread, so it can finish before the posted view removal does.
        mReportersHolder.getMediaEventReporters().terminate();

        final List<SyeCdn> allSyeCdns = mSyeCdnSelector.getAllCdns();
        final CookieManager instance = CookieManager.getInstance();
        for (final SyeCdn syeCdn : allSyeCdns) {
            // Overwrites the cookie for each CDN URL with an empty value.
            instance.setCookie(syeCdn.getUrl(), "");
        }
    }

    private static final class MatchParentOnLayoutChange implements View.OnLayoutChangeListener {
        private final View mVideoView;
        private final View mSubtitleView;

        /**
         * Matches the view sizes to parent's on layout change.
         */
        private MatchParentOnLayoutChange(final View videoView, final View subtitleView) {
            mVideoView = videoView;
            mSubtitleView = subtitleView;
        }

        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
                                   final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            // Skips relayouts where the bounds did not change; setLayoutParams requests a new
            // layout, so reapplying it every time would cause repeated layout passes.
            if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // A fresh params object is built on each change and shared by both views.
                params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                mVideoView.setLayoutParams(params);
                mSubtitleView.setLayoutParams(params);
            }
        }
    }
}
