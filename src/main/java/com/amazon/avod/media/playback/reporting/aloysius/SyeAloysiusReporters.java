/*
 * Assembles the per-playback group of Aloysius reporters for Sye playback. The outer class only
 * forwards its arguments to PlaybackMediaEventReporters. The nested factory is built once with the
 * shared queue, dispatcher, scheduler provider, producer set, bootstrap loader and context. Each
 * create call then builds a fresh set of reporters that all write to that one queue, registers the
 * Sye playback reporter as a producer with a newly obtained scheduler, and hands everything to a
 * new PlaybackMediaEventReporters.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;

public class SyeAloysiusReporters extends PlaybackMediaEventReporters {

    /**
     * Constructor for {@link SyeAloysiusReporters}
     */
    public SyeAloysiusReporters(@Nonnull final AloysiusConfig aloysiusConfig,
                             @Nonnull final List<MediaEventReporter> reporters,
                             @Nonnull final Set<MediaEventProducer> producers,
                             @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                             @Nonnull final PeriodicMediaEventScheduler periodicScheduler,
                             @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                             @Nonnull final AloysiusInterfaceReporter interfaceReporter,
                             @Nonnull final AloysiusTimedTextReporter timedTextReporter,
                             @Nonnull final AloysiusPlaybackReporter playbackReporter,
                             @Nonnull final AloysiusDiagnosticsReporter diagnosticsReporter,
                             @Nonnull final AloysiusInteractionReporter interactionReporter,
                             @Nonnull final AloysiusAdIdentifierReporter adIdentifierReporter) {
        super(aloysiusConfig, reporters, producers, mediaEventDispatcher, periodicScheduler, aloysiusBootstrapLoader, interfaceReporter, timedTextReporter, playbackReporter, diagnosticsReporter, interactionReporter, adIdentifierReporter);
    }
    /**
     * Factory that instantiates Sye aloysius reporters for use from
     * playback.
     */
    public static class Factory extends PlaybackMediaEventReporters.Factory {

        /**
         * Constructor for {@link Factory}
         */
        @Inject
        public Factory(@Nonnull final MediaEventQueue eventQueue,
                       @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                       @Nonnull final Provider<PeriodicMediaEventScheduler> periodicScheduler,
                       @Nonnull final Set<MediaEventProducer> producers,
                       @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                       @Nonnull final Context context) {
            // The scheduler stays a Provider here, so each create call obtains its own scheduler
            // instead of one fixed when the factory is built.
            super(eventQueue, mediaEventDispatcher, periodicScheduler, producers, aloysiusBootstrapLoader, context);
        }

        public PlaybackMediaEventReporters create(@Nonnull final PlaybackEventTransport playbackEventTransport, @Nonnull final String consumptionId) {
            // A linked list keeps insertion order, and that is the order in which the reporters
            // are handed to PlaybackMediaEventReporters.
            final List<MediaEventReporter> reporters = Lists.newLinkedList();

            // The interface and timed-text reporters go into the list and are also passed again as
            // separate named arguments at the end.
            final AloysiusInterfaceReporterImpl interfaceReporter = new AloysiusInterfaceReporterImpl(mEventQueue, true);
            final AloysiusDisplayReporter displayReporter = new AloysiusDisplayReporter(mEventQueue, mContext);
            final AloysiusTimedTextReporter timedTextReporter = new AloysiusTimedTextReporter(mEventQueue);

            // Each create builds a new playback reporter with its own ConsumptionIdProvider for
            // the given consumption id, sharing the factory's queue.
            final SyeAloysiusPlaybackReporter playbackReporter = new SyeAloysiusPlaybackReporter(mEventQueue, playbackEventTransport, consumptionId);
            // The null is cast so the call resolves to the overload taking an
            // AloysiusPlaybackStateTracker; this reporter is passed to PlaybackMediaEventReporters
            // by name but is not added to the reporters list.
            final AloysiusInteractionReporter interactionReporter = new AloysiusInteractionReporter(mEventQueue, (AloysiusPlaybackStateTracker)null);
            final AloysiusDiagnosticsReporter diagnosticsReporter = new AloysiusDiagnosticsReporter(mEventQueue,null, playbackEventTransport);
            final AloysiusAudioTrackReporter audioTrackReporter = new AloysiusAudioTrackReporter(mEventQueue, playbackEventTransport);
            final SyeAloysiusErrorEventReporter errorEventReporter = new SyeAloysiusErrorEventReporter(mEventQueue, playbackEventTransport);
            final AloysiusAdIdentifierReporterImpl adIdentifierReporter = new AloysiusAdIdentifierReporterImpl(mEventQueue);



            // Eight reporters go into the list: display, interface, timed text, playback,
            // diagnostics, audio track, Sye error and ad identifier.
            reporters.add(displayReporter);
            reporters.add(interfaceReporter);
            reporters.add(timedTextReporter);

            reporters.add(playbackReporter);
            reporters.add(diagnosticsReporter);
            reporters.add(audioTrackReporter);
            reporters.add(errorEventReporter);
            reporters.add(adIdentifierReporter);

            final PeriodicMediaEventScheduler periodicScheduler = mPeriodicSchedulerProvider.get();
            // Registering the playback reporter lets this scheduler call its produce method, which
            // is what queues the Update events.
            periodicScheduler.addMediaEventProducer(playbackReporter);

            // The same scheduler that the playback reporter was registered with is handed to the
            // result; config, producer set, dispatcher and bootstrap loader come from fields
            // inherited from the parent factory.
            return new PlaybackMediaEventReporters(mAloysiusConfig, reporters, mProducers, mMediaEventDispatcher, periodicScheduler,
            mAloysiusBootstrapLoader, interfaceReporter, timedTextReporter, playbackReporter, diagnosticsReporter, interactionReporter, adIdentifierReporter);
        }
    }


}
