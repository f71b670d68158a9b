/*
 * Forwards each statistics string reported to this listener onto the event bus as a
 * BitstreamEvent. The event is tagged with the CDN that is current in the selector at that moment.
 */
package com.amazon.avod.playback.sye.statistics;

import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.sye.events.BitstreamEvent;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class AloysiusStatisticsListener implements StatisticsListener {

    private final BitstreamEvent.Factory mBitstreamFactory = new BitstreamEvent.Factory();

    private final EventDispatcher mEventBus;
    private final SyeCdnSelector mSyeCdnSelector;

    public AloysiusStatisticsListener(@Nonnull final EventDispatcher eventBus,
                                      @Nonnull final SyeCdnSelector syeCdnSelector) {
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mSyeCdnSelector = Preconditions.checkNotNull(syeCdnSelector, "syeCdn");
    }

    @Override
    public void onStatisticsAvailable(final String statistics) {
        // Any exception from building or posting the event is logged by its message and dropped.
        // The caller never sees a failure, and that sample goes unreported.
        try {
            final BitstreamEvent bitstreamEvent =
                mBitstreamFactory.fromStatistics(statistics, mSyeCdnSelector.getCdn());
            mEventBus.postEvent(bitstreamEvent);
        } catch (final Exception e) {
            // intentionally swallow/skip reporting on all errors.
            DLog.warnf("Skip reporting and swallow error %s", e.getMessage());
        }
    }
}
