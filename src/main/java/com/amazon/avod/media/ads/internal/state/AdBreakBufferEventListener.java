package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;

import java.util.TimerTask;

import javax.annotation.Nullable;

/**
 * Listener interface for receiving callbacks when underlying media players begin and 
 * stop buffering for content and ads. Selectively notifies a Playback State Machine 
 * if/when events occur that indicate an Error.
 */
public class AdBreakBufferEventListener implements PlaybackSessionBufferEventListener {

    private final AdPlaybackStateMachineContext mContext;
    private final AdsConfig mAdsConfig;
    private final AdPlaybackStateMachine mStateMachine;
    private final Object mMutex;
    /**
     * Guarded by mMutex; null while no timeout is pending.
     */
    private AdEnabledPlaybackTimer mTimer;
    private boolean mIsActive;

    public AdBreakBufferEventListener(AdPlaybackStateMachineContext context, AdsConfig adsConfig,
            AdPlaybackStateMachine stateMachine) {
        mMutex = new Object();
        mIsActive = false;
        mContext = context;
        mAdsConfig = adsConfig;
        mStateMachine = stateMachine;
    }

    /**
     * Returns the buffering time left before the break fails, capped by the per-clip buffering
     * timeout. The current break and the current clip must both be set. Example: a 30 s break with
     * a factor of 0.5 allows 15 s. Two 10 s clips, 4 s into the second, count as 14 s played. With
     * 0.5 s on the buffer stopwatch, 0.5 s is left.
     */
    private TimeSpan calculateTimeout() {
        AdClip currentClip = mContext.getCurrentAdClip();
        AdBreak adBreak = mContext.getCurrentAdBreak();
        AdBreakBufferContext bufferContext = mContext.getAdBreakBufferContext();

        // Total buffering allowance for the break: break duration scaled by the configured factor.
        TimeSpan timeout = TimeSpan.fromSeconds(adBreak.getDuration().getTotalSeconds() * 
                mAdsConfig.getAdBreakBufferMillisFactor());
        
        // Time covered by the clips before the current one, plus the position within the current clip.
        TimeSpan clipsPlayedSinceBreakStart = TimeSpan.ZERO;
        // Clips before the current one count with their full duration. If the current clip is not
        // in the break, every clip's duration is summed.
        for (AdClip clip : adBreak.getClips()) {
            // Identity comparison: only the same clip object stops the loop.
            if (clip == currentClip) {
                TimeSpan currentPositionInClip = TimeSpan.fromMilliseconds(
                        currentClip.getPlayer().getCurrentPosition());
                clipsPlayedSinceBreakStart = TimeSpan.add(clipsPlayedSinceBreakStart, currentPositionInClip);
                break;
            }
            clipsPlayedSinceBreakStart = TimeSpan.add(clipsPlayedSinceBreakStart, clip.getDuration());
        }
        
        // Subtract the time already spent buffering and playing to get the residual time left
        // before a timeout error is raised.
        timeout = TimeSpan.difference(timeout, 
                TimeSpan.add(bufferContext.getBufferStopwatchTime(), clipsPlayedSinceBreakStart));
        
        // Cap by the configured clip buffering timeout
        return TimeSpan.min(timeout, mAdsConfig.getAdClipBufferingTimeout());
    }

    @Override
    public void onBufferStart(PlaybackBufferEventType eventType, PlaybackEventContext context,
            @Nullable String errorMessage) {

        // Buffer events between clips are ignored until onStartingClip.
        if (!mIsActive) {
            return;
        }

        AdBreakBufferContext bufferContext = mContext.getAdBreakBufferContext();

        // Count every buffer event except initial loading
        if (eventType != PlaybackBufferEventType.INITIAL_LOADING) {
            // Initial loading is not counted, but the threshold is still checked for it.
            bufferContext.incrementCurrentBreakBuffersCount();
        }

        // If it has exceeded allowed buffers for a Break, Notify the State Machine.
        if (bufferContext.getCurrentBreakBuffersCount() > mAdsConfig.getAdBreakNumBuffersThreshold()) {
            // Strictly greater: with a threshold of 3, the fourth counted buffer fails the clip,
            // and no timer is started for it.
            String message = String.format("Ad buffer count of %d exceeds allowed %d", 
                    bufferContext.getCurrentBreakBuffersCount(), 
                    mAdsConfig.getAdBreakNumBuffersThreshold());
            mStateMachine.doTrigger(new ClipErrorTrigger(mContext.getCurrentAdClip(), 
                    AdError.EXCESSIVE_BUFFERING, message));
        } else {
            // start the buffer stopwatch and the timeout Timer
            synchronized (mMutex) {
                // The stopwatch is started before calculateTimeout, which reads its elapsed time.
                bufferContext.startBufferStopwatch();
                
                // Any pending timer is stopped first, so at most one timeout is pending per
                // listener.
                if (mTimer != null) {
                    mTimer.stop();
                }
                mTimer = new AdEnabledPlaybackTimer(calculateTimeout());
                mTimer.start(new TimerTask() {
                    @Override
                    public void run() {
                        // NOTE: we need to check mIsActive again as we could have gotten in from the queue
                        // then the user transitioned out of the AdPlayback state while we were waiting
                        // on the mutex.
                        synchronized (mMutex) {
                            if (mIsActive) {
                                String message = String.format("Ad buffering exceeded allowed factor of %s", 
                                        mAdsConfig.getAdBreakBufferMillisFactor());
                                mStateMachine.doTrigger(new ClipErrorTrigger(mContext.getCurrentAdClip(), 
                                        AdError.EXCESSIVE_BUFFERING, message));
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBufferProgress(float bufferedPercentage) {
    }

    @Override
    public void onBufferEnd(PlaybackBufferEventType eventType, PlaybackEventContext context) {
        if (!mIsActive) {
            return;
        }

        // Each buffer end stops the stopwatch and cancels the pending timeout.
        stopTimers();
    }

    /**
     * Activates buffer tracking for the clip that is starting.
     */
    public void onStartingClip() {
        mIsActive = true;
    }

    /**
     * This is called whenever a clip completes, fails, or times out to keep track of overall break buffering 
     */
    public void onEndingClip() {
        // The flag is cleared under the mutex, so a TimerTask blocked on it sees false and raises
        // no error.
        synchronized (mMutex) {
            mIsActive = false;
            stopTimers();
        }
    }
    
    /**
     * Reentrant when called from onEndingClip, which already holds mMutex.
     */
    private void stopTimers() {
        // we need to synchronize on mMutex because we could get to the end of a clip while the 
        // TimerTask is waiting on the mutex.
        synchronized (mMutex) {
            mContext.getAdBreakBufferContext().stopBufferStopwatch();
            
            if (mTimer != null) {
                mTimer.stop();
                // Cleared so the next onBufferStart doesn't stop an already stopped timer.
                mTimer = null;
            }
        }
    }
}
