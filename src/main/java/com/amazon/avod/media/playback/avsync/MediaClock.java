package com.amazon.avod.media.playback.avsync;

import android.os.SystemClock;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The renderer's media clock: the media time (microseconds) that audio and video are presented
 * against. It runs from the media time it was started at, following a {@link TimeSource} if one is
 * set and the system's elapsed time otherwise.
 */
public class MediaClock {
    private static final TimeSource ELAPSED_REALTIME = new TimeSource() {
        @Override
        public long getCurrentTimeUs() {
            return SystemClock.elapsedRealtimeNanos() / 1000L;
        }
    };

    private final Object mMutex = new Object();
    private TimeSource mTimeSource = ELAPSED_REALTIME;
    private boolean mIsStarted;
    private long mBaseMediaTimeUs;
    private long mBaseSourceTimeUs;

    public void setTimeSource(@Nonnull final TimeSource timeSource) {
        synchronized (mMutex) {
            mTimeSource = Preconditions.checkNotNull(timeSource, "timeSource");
        }
    }

    public boolean isStarted() {
        synchronized (mMutex) {
            return mIsStarted;
        }
    }

    /**
     * Starts the clock at the given media time.
     */
    public void start(final long mediaTimeUs) {
        synchronized (mMutex) {
            mBaseMediaTimeUs = mediaTimeUs;
            mBaseSourceTimeUs = mTimeSource.getCurrentTimeUs();
            mIsStarted = true;
        }
    }

    /**
     * Stops the clock where it stands.
     *
     * @return the media time the clock stopped at
     */
    public long pause() {
        synchronized (mMutex) {
            mBaseMediaTimeUs = getCurrentMediaTimeUs();
            mIsStarted = false;
            return mBaseMediaTimeUs;
        }
    }

    /**
     * Stops the clock; the next start sets its media time afresh.
     */
    public void stop() {
        synchronized (mMutex) {
            mIsStarted = false;
            mBaseMediaTimeUs = 0;
        }
    }

    /**
     * @return the current media time; while stopped, the time the clock stands at
     */
    public long getCurrentMediaTimeUs() {
        synchronized (mMutex) {
            if (!mIsStarted) {
                return mBaseMediaTimeUs;
            }
            return mBaseMediaTimeUs + (mTimeSource.getCurrentTimeUs() - mBaseSourceTimeUs);
        }
    }
}
