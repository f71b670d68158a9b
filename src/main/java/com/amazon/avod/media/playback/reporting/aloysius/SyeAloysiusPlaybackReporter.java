/*
 * Turns Sye playback signals into Aloysius media events on one shared queue. A start event is
 * recorded in the playback state tracker and queued as a Context event followed by a Start event.
 * Bitstream events delivered by the event bus are queued unchanged, and each call to produce
 * queues an Update event. Every handler is synchronized on the reporter, so the bus, the periodic
 * scheduler and the start path never interleave their writes to the queue.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.sye.events.BitstreamEvent;
import com.amazon.avod.playback.sye.events.SyePlaybackStartEvent;
import com.amazon.avod.util.DLog;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**  Sye playback reporter to send aloysius play events
 * mMediaEventQueue - aloysius media event queue
 */
public class SyeAloysiusPlaybackReporter extends AloysiusPlaybackReporter {

    /**
     * Constructs a new {@link SyeAloysiusPlaybackReporter}.
     */
    public SyeAloysiusPlaybackReporter( @Nonnull MediaEventQueue mediaEventQueue,
                                        @Nonnull PlaybackEventTransport playbackEventTransport,
                                        @Nonnull String consumptionId) {
        // The consumption id is wrapped in a new ConsumptionIdProvider, and the state tracker and
        // ads config are the instances returned by their getInstance methods, so reporters built
        // here all use that same tracker.
        super(mediaEventQueue, null, playbackEventTransport, null,
                new ConsumptionIdProvider(consumptionId), true,
                AloysiusPlaybackStateTracker.getInstance(), AdsConfig.getInstance());
    }


    @Override
    public synchronized void handleSyePlaybackStartEvent(final SyePlaybackStartEvent playbackStartEvent) {
        super.mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainStart);
        //Mark playback started - resume event
        super.mPlaybackStarted = true;

        // Context is queued before Start, and both carry the start event's timestamp, so on the
        // queue the Start event always directly follows its Feature context.
        mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Context, PlaybackMediaEvent.ContentContext.Feature, playbackStartEvent.getEventTimeStamp()));
        DLog.devf("PlaybackEvent : sending switch event during switch");

        mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Start, PlaybackMediaEvent.ContentContext.Feature, playbackStartEvent.getEventTimeStamp()));
        DLog.devf("PlaybackEvent : ResumeEvent sending main player start event");
    }

    @Subscribe
    public synchronized void handleBitstreamEvent(final BitstreamEvent aBitstreamEvent) {
        mMediaEventQueue.add(aBitstreamEvent);
    }
    @Override
    public synchronized void produce() {
        // Update carries a null timestamp, unlike the start events; SyeAloysiusReporters.Factory
        // registers this reporter with a periodic scheduler, which calls this method.
        mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Update, PlaybackMediaEvent.ContentContext.Feature, null));
        DLog.devf("PlaybackEvent : sending Update event");
    }

}
