/*
 * Dagger module that adds Aloysius reporters to the Set of MediaEventProducer bindings, the set
 * type SyeAloysiusReporters.Factory takes as its producers. It also supplies the periodic
 * scheduler and the QoS communication service. Each producer is given the injected MediaEventQueue
 * to write to. Every scheduler this module provides runs on one single-thread executor owned by
 * the module instance.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import android.content.Context;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.AloysiusCommunicationService;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusAudioReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDisplayReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusNetworkReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusWeblabReporter;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;

import dagger.Provides;
import dagger.multibindings.IntoSet;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;
import javax.inject.Singleton;

@dagger.Module
public class AloysiusReporterModule_Dagger {

    /**
     * The executor is built once when the module is instantiated and has one thread, so all
     * schedulers from this module share it and their work runs one task at a time.
     */
    private final ScheduledExecutorService mPeriodicSchedulerExecutor = ScheduledExecutorBuilder
            .newBuilderFor("PeriodicMediaEventScheduler")
            .withFixedThreadPoolSize(1)
            .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
            .build();


    /**
     * Provides a {@link AloysiusNetworkReporter}
     */
    @Provides
    @IntoSet
    public MediaEventProducer provideAloysiusNetworkReporterEventProducer(final MediaEventQueue mediaEventQueue) {
        return new AloysiusNetworkReporter(mediaEventQueue, NetworkConnectionManager.getInstance());
    }

    /**
     * Provides a {@link AloysiusAudioReporter}
     */
    @Provides
    @IntoSet
    @Singleton
    public MediaEventProducer provideAloysiusAudioReporterEventProducer(final MediaEventQueue mediaEventQueue,
                                                                        final Provider<VolumeManager> volumeManagerProvider) {
        // Scoped with @Singleton, so there is one audio reporter per component, and the volume
        // manager is fetched through its provider only once, when that instance is first built.
        return new AloysiusAudioReporter(mediaEventQueue, volumeManagerProvider.get());
    }

    /**
     * Provides a {@link AloysiusDeviceReporter}
     */
    @Provides
    @IntoSet
    public MediaEventProducer provideAloysiusDeviceReporterEventProducer(final MediaEventQueue mediaEventQueue, final Context context) {
        // Device identity, player name and SDK version are read from MediaSystem when the reporter
        // is provided, not each time the reporter produces an event.
        final MediaSystem mediaSystem = MediaSystem.getInstance();
        return new AloysiusDeviceReporter(mediaEventQueue,
                mediaSystem.getDeviceIdentity(),
                mediaSystem.getPlayerName(),
                mediaSystem.getPlayerSdkVersion(),
                context
        );

    }

    /**
     * Provides a {@link AloysiusDisplayReporter}
     */
    @Provides
    @IntoSet
    public MediaEventProducer provideAloysiusDisplayReporter(final MediaEventQueue mediaEventQueue,
                                                             final Context context) {
        return new AloysiusDisplayReporter(mediaEventQueue, context);
    }

    /**
     * Provides a {@link AloysiusWeblabReporter}
     */
    @Provides
    @IntoSet
    public MediaEventProducer provideAloysiusWeblabReporter(final MediaEventQueue mediaEventQueue) {
        return new AloysiusWeblabReporter(mediaEventQueue, ExperimentManager.getInstance());
    }

    /**
     * Provides a {@link PeriodicMediaEventScheduler}
     */
    @Provides
    public PeriodicMediaEventScheduler providePeriodicMediaEventScheduler() {
        // This method is unscoped, so every request yields a new scheduler, yet each one wraps the
        // same module-owned executor.
        final PeriodicMediaEventScheduler periodicMediaEventScheduler
                = new PeriodicMediaEventScheduler(mPeriodicSchedulerExecutor);
        return periodicMediaEventScheduler;
    }

    /**
     * Provides a {@link QOSCommunicationService}
     */
    @Provides
    @Singleton
    public QOSCommunicationService provideQOSCommunicationService() {
        // Bound as a singleton to the instance returned by
        // AloysiusCommunicationService.getInstance, so anything injecting QOSCommunicationService
        // receives that implementation.
        final QOSCommunicationService qosCommunicationService
                = AloysiusCommunicationService.getInstance();
        return qosCommunicationService;
    }

}
