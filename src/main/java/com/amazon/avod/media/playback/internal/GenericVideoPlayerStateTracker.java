package com.amazon.avod.media.playback.internal;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the current {@link GenericVideoPlayerState} of a player and tells a listener of each change.
 */
public class GenericVideoPlayerStateTracker {
    /**
     * Told of every state change, with the state left and the state entered.
     */
    public interface StateChangeListener {
        void onStateChange(GenericVideoPlayerState previousState, GenericVideoPlayerState newState);
    }

    /**
     * Hands each state change to a listener on an executor, so the thread changing the state is not
     * held up by the listener.
     */
    public static class AsynchronousStateChangeListenerDelegate implements StateChangeListener {
        private final ExecutorService mExecutor;
        private final StateChangeListener mDelegate;

        public AsynchronousStateChangeListenerDelegate(@Nonnull final ExecutorService executor,
                @Nonnull final StateChangeListener delegate) {
            mExecutor = Preconditions.checkNotNull(executor, "executor");
            mDelegate = Preconditions.checkNotNull(delegate, "delegate");
        }

        @Override
        public void onStateChange(final GenericVideoPlayerState previousState, final GenericVideoPlayerState newState) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onStateChange(previousState, newState);
                }
            });
        }
    }

    private GenericVideoPlayerState mState = GenericVideoPlayerState.IDLE;
    private StateChangeListener mListener;

    public synchronized void setStateChangeListener(@Nullable final StateChangeListener listener) {
        mListener = listener;
    }

    @Nonnull
    public synchronized GenericVideoPlayerState getState() {
        return mState;
    }

    /**
     * Moves to the given state; the listener is told only when the state actually changes.
     */
    public void setState(@Nonnull final GenericVideoPlayerState newState) {
        Preconditions.checkNotNull(newState, "newState");
        final GenericVideoPlayerState previousState;
        final StateChangeListener listener;
        synchronized (this) {
            previousState = mState;
            if (previousState == newState) {
                return;
            }
            mState = newState;
            listener = mListener;
        }
        DLog.logf("Video player state %s -> %s", previousState, newState);
        if (listener != null) {
            listener.onStateChange(previousState, newState);
        }
    }
}
