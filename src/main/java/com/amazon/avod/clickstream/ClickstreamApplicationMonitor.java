/*
 * Flushes buffered clickstream events and profiler data when the application leaves a visible,
 * active state for the background or an inactive device. initialize registers one state listener
 * with the visibility tracker, and the listener reacts only on the transition into a flushable
 * state, so several changes while already flushable cause no repeat flushes. On that transition
 * the event flush is gated by the config flag, but the profiler flush always runs. The singleton
 * takes its collaborators from their own singletons; the package-private constructor accepts them
 * directly.
 */
package com.amazon.avod.clickstream;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Listens for changes to the application visibility, to determine when various clickstream
 * values should be flushed.
 */
public class ClickstreamApplicationMonitor {

    private final Clickstream mClickstream;
    private final ClickstreamConfig mClickstreamConfig;
    private final ApplicationVisibilityTracker mVisibilityTracker;

    private final ApplicationVisibilityTracker.ApplicationStateListener mStateListener =
            new ApplicationVisibilityTracker.ApplicationStateListener() {
        @Override
        public void onApplicationStateChanged(final ApplicationVisibility oldVisibility,
                                              final ApplicationVisibility newVisibility) {
            // Edge detection: for example, foreground and active going to background gives true
            // for the new state and false for the old one, so a flush runs; background going to
            // background with the device turning inactive gives true for both, so nothing runs.
            if (canFlush(newVisibility) && !canFlush(oldVisibility)) {
                if (mClickstreamConfig.shouldFlushOnInactive()) {
                    // No completion callback is needed here.
                    mClickstream.flushEventsAsync(null);
                }
                mClickstream.flushProfiler();
            }
        }

        private boolean canFlush(final ApplicationVisibility visibility) {
            // Only the combination of foreground and device-active counts as visible; every other
            // combination is flushable.
            return !visibility.isAppInForeground() || !visibility.isDeviceActive();
        }
    };

    /**
     * Returns an instance
     */
    public static ClickstreamApplicationMonitor getInstance() {
        return Holder.INSTANCE;
    }

    private ClickstreamApplicationMonitor() {
        this(Clickstream.getInstance(), ClickstreamConfig.getInstance(), ApplicationVisibilityTracker.getInstance());
    }

    ClickstreamApplicationMonitor(@Nonnull final Clickstream clickstream,
                                         @Nonnull final ClickstreamConfig clickstreamConfig,
                                         @Nonnull final ApplicationVisibilityTracker visibilityTracker) {
        mClickstream = Preconditions.checkNotNull(clickstream, "clickstream");
        mClickstreamConfig = Preconditions.checkNotNull(clickstreamConfig, "clickstreamConfig");
        mVisibilityTracker = Preconditions.checkNotNull(visibilityTracker, "visibilityTracker");
    }

    /**
     * Starts the instance, registering appropriate listeners.
     */
    public void initialize() {
        // Until this runs, no listener is registered and visibility changes trigger no flushes.
        mVisibilityTracker.addListener(mStateListener, 0L);
    }

    private static class Holder {
        /**
         * Created on the first access to Holder, that is the first getInstance call, through class
         * initialization.
         */
        private static ClickstreamApplicationMonitor INSTANCE = new ClickstreamApplicationMonitor();
    }
}
