/*
 * Dagger module that includes the listed feature modules and binds a few playback types for them.
 * It supplies the ad-ID collector passed to its constructor, a singleton cache config, and the
 * shared client stream preferences. It also binds the content session factory and the presentation
 * event reporter interfaces to their composite and simple implementations, which Dagger builds
 * from their own injectable constructors.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.CompositeContentSessionFactory;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.config.ClientStreamPreferences;
import com.amazon.avod.content.guice.ContentModule_Dagger;
import com.amazon.avod.drm.DrmModule_Dagger;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.contentcache.ContentCachingModule_Dagger;
import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;
import com.amazon.avod.media.download.DownloadModule_Dagger;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger;
import com.amazon.avod.media.guice.MediaModule_Dagger;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger;
import com.amazon.avod.playerheuristics.PlayerHeuristicsModule_Dagger;
import com.amazon.avod.qos.QoSModule_Dagger;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter;
import com.amazon.avod.smoothstream.DashModule_Dagger;
import com.google.common.base.Preconditions;

import dagger.Provides;

import javax.annotation.Nonnull;
import javax.inject.Singleton;

@dagger.Module(includes = {
        MediaEventModule_Dagger.class,
        AloysiusReporterModule_Dagger.class,
        QoSModule_Dagger.class,
        DrmModule_Dagger.class,
        DownloadModule_Dagger.class,
        MediaModule_Dagger.class,
        ContentModule_Dagger.class,
        ContentCachingModule_Dagger.class,
        DashModule_Dagger.class,
        SmoothStreamModule_Dagger.class,
        PlayerHeuristicsModule_Dagger.class,
})
public class AdaptiveStreamingModule_Dagger {

    private final AdvertisingIdCollector mAdvertisingIdCollector;

    public AdaptiveStreamingModule_Dagger(@Nonnull final AdvertisingIdCollector advertisingIdCollector) {
        // Rejecting null here means provideAdIdProvider never returns null, which the generated
        // factory would otherwise reject at injection time.
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
    }

    /**
     * Provides access to the {@link AdvertisingIdCollector}.
     *
     * @return The {@link AdvertisingIdCollector}.
     */
    @Provides
    @Singleton
    AdvertisingIdCollector provideAdIdProvider() {
        return mAdvertisingIdCollector;
    }

    @Provides
    @Singleton
    ClientCacheConfig providePlaybackClientsConfig() {
        // With @Singleton, the component creates one config and reuses it for every injection.
        return new ClientCacheConfig();
    }

    @Provides
    ClientStreamPreferences provideClientStreamPreferences() {
        // Unscoped, so every injection calls getInstance again; whether that returns the same
        // object is decided by that method.
        return ClientStreamPreferences.getInstance();
    }

    @Provides
    @Singleton
    ContentSessionFactory provideContentSessionFactory(final CompositeContentSessionFactory sessionFactory) {
        // Binds the interface to the composite implementation as a singleton, so all consumers
        // share one factory.
        return sessionFactory;
    }

    @Provides
    VideoPresentationEventReporter provideVideoPresentationEventReporter(final SimpleVideoPresentationEventReporter videoPresentationEventReporter) {
        // Unscoped, so each injection gets whatever Dagger provides for the simple reporter type
        // at that point.
        return videoPresentationEventReporter;
    }

}
