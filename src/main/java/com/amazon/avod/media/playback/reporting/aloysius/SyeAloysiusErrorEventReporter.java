/*
 * Extends the error reporter with handlers for two Sye player events delivered through Guava event
 * bus subscriptions, turning each into an error media event on the shared queue. A player error is
 * reported as fatal with the error's name and message. A UDP block is reported as non-fatal with
 * fixed text describing a fallback. Both use the Unreachable type and an empty stack trace.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.playback.sye.events.SyeErrorEvent;
import com.amazon.avod.playback.sye.events.SyeUDPBlockEvent;
import com.amazon.avod.util.DLog;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * Reports errors for sye specific events reported through the {@link PlaybackEventTransport}.
 */
public class SyeAloysiusErrorEventReporter extends AloysiusErrorEventReporter {

    public SyeAloysiusErrorEventReporter(@Nonnull final MediaEventQueue eventQueue,
                                         @Nonnull final PlaybackEventTransport playbackEventTransport) {
        // No ad transport is passed, so only the playback transport reaches the base reporter.
        super(eventQueue, playbackEventTransport, null);
    }


    @Subscribe
    public void handleSyeErrorEvent(final SyeErrorEvent syeErrorEvent) {
        final AloysiusErrorEventReporter.ErrorMediaEvent.Builder errorMediaEvent = new AloysiusErrorEventReporter.ErrorMediaEvent.Builder();
        errorMediaEvent.genericMessage(syeErrorEvent.getSyePlayerError().name());
        errorMediaEvent.specificMessage(syeErrorEvent.getErrorMessage());
        errorMediaEvent.type(AloysiusErrorEventReporter.ErrorMediaEvent.Type.Unreachable);
        errorMediaEvent.fatal(true);
        // Empty array instead of a captured trace, because these errors come from player events
        // rather than exceptions.
        errorMediaEvent.stackTrace(new StackTraceElement[] {});

        mMediaEventQueue.add(errorMediaEvent.build());
        DLog.devf("ErrorMediaEvent : sye player error event");
    }

    @Subscribe
    public void handleUDPBlockEvent(final SyeUDPBlockEvent udpBlockEvent) {
        final AloysiusErrorEventReporter.ErrorMediaEvent.Builder errorMediaEvent = new AloysiusErrorEventReporter.ErrorMediaEvent.Builder();
        errorMediaEvent.genericMessage("UDP blocked");
        errorMediaEvent.specificMessage("UDP blocked detected. Fallback to normal live player");
        errorMediaEvent.type(AloysiusErrorEventReporter.ErrorMediaEvent.Type.Unreachable);
        // Non-fatal, unlike the player error handler above.
        errorMediaEvent.fatal(false);
        errorMediaEvent.stackTrace(new StackTraceElement[] {});

        mMediaEventQueue.add(errorMediaEvent.build());
        DLog.devf("ErrorMediaEvent : sye player udp blocked event");
    }
}
