package com.amazon.avod.playback.sye.listeners;

import com.valvovik.sye.syeClient.generated.enums.PlaybackType;
import com.valvovik.sye.syeClient.playerListeners.ITimelineListener;
import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo;

/**
 * A simple holder class of ITimelineInfo from Sye ITimelineListener.
 */
public class SyeTimelineHolder implements ITimelineListener, ISyeTimelineInfo {

    /**
     * Null until the first timeline update. The getters fall back to defaults until then.
     */
    private ISyeTimelineInfo mTimeline;
    // It indicates the last seek position. How to return timeline should be based on it to make sure
    // UI update reasonable and right.
    private long mSeekingPosUtcMillis;

    /**
     * A seek target of exactly -1 ms would read as no seek.
     */
    private static final long INVALID_TIME = -1;

    public SyeTimelineHolder() {
        mSeekingPosUtcMillis = INVALID_TIME;
    }

    @Override
    public PlaybackType getPlaybackType() {
        // Assumes live playback before any timeline has arrived.
        return mTimeline == null ? PlaybackType.Live : mTimeline.getPlaybackType();
    }

    @Override
    public long getCurrentPosUtcMillis() {
        // A pending seek target wins over the player's position until the next timeline update.
        if (mSeekingPosUtcMillis != INVALID_TIME) {
            return mSeekingPosUtcMillis;
        }
        return mTimeline == null ? 0 : mTimeline.getCurrentPosUtcMillis();
    }

    @Override
    public long getLivePosUtcMillis() {
        return mTimeline == null ? 0 : mTimeline.getLivePosUtcMillis();
    }

    @Override
    public boolean getShowTimeline() {
        return mTimeline == null ? false : mTimeline.getShowTimeline();
    }

    @Override
    public void onTimelineUpdate(final ISyeTimelineInfo timeline) {
        mTimeline = timeline;
        // Every timeline update ends the pending seek, even if the update reports the old
        // position.
        mSeekingPosUtcMillis = INVALID_TIME;
    }

    public void setSeekingPosUtcMillis(final long posUtcMillis) {
        mSeekingPosUtcMillis = posUtcMillis;
    }
}
