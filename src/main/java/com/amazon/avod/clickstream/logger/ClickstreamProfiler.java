package com.amazon.avod.clickstream.logger;

import com.amazon.avod.util.DLog;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the clickstream reports that were queued and those that were skipped (clickstream disabled,
 * or offline), and logs the counts on each flush.
 */
public class ClickstreamProfiler {
    private final AtomicLong mSuccessCount = new AtomicLong();
    private final AtomicLong mSkipNotEnabledCount = new AtomicLong();
    private final AtomicLong mSkipOfflineCount = new AtomicLong();

    private static final class SingletonHolder {
        private static final ClickstreamProfiler INSTANCE = new ClickstreamProfiler();
    }

    public static ClickstreamProfiler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    ClickstreamProfiler() { }

    public void onLoggerSuccess() {
        mSuccessCount.incrementAndGet();
    }

    public void onLoggerSkipNotEnabled() {
        mSkipNotEnabledCount.incrementAndGet();
    }

    public void onLoggerSkipOffline() {
        mSkipOfflineCount.incrementAndGet();
    }

    /**
     * Logs the counts gathered since the last flush and starts counting again from zero.
     */
    public void flush() {
        final long success = mSuccessCount.getAndSet(0);
        final long notEnabled = mSkipNotEnabledCount.getAndSet(0);
        final long offline = mSkipOfflineCount.getAndSet(0);
        if (success + notEnabled + offline > 0) {
            DLog.logf("Clickstream profile: queued=%d skippedNotEnabled=%d skippedOffline=%d",
                    success, notEnabled, offline);
        }
    }
}
