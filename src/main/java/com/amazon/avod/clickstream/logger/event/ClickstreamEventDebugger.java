package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.api.ClickstreamData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hands every clickstream entry the logger receives to one registered listener (a debug screen or a
 * test), whether or not the entry is then queued.
 */
public class ClickstreamEventDebugger {
    /**
     * Receives the entries.
     */
    public interface ClickstreamEventListener {
        void onEvent(@Nonnull ClickstreamData data);
    }

    private volatile ClickstreamEventListener mListener;

    private static final class SingletonHolder {
        private static final ClickstreamEventDebugger INSTANCE = new ClickstreamEventDebugger();
    }

    public static ClickstreamEventDebugger getInstance() {
        return SingletonHolder.INSTANCE;
    }

    ClickstreamEventDebugger() { }

    @Nullable
    public ClickstreamEventListener getListener() {
        return mListener;
    }

    /**
     * @param listener the listener to use, or null to remove the current one.
     */
    public void setListener(@Nullable final ClickstreamEventListener listener) {
        mListener = listener;
    }
}
