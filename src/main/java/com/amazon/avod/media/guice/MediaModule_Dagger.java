/*
 * Declares how the player's internal interfaces are satisfied, mostly by binding an interface to
 * an injected implementation and returning it unchanged. Some bindings come from a class's static
 * getInstance, and the executor and app context are read from the injected
 * MediaSystemSharedContext. Three presentation factories and one heuristics synchronizer are added
 * to multibound sets through @IntoSet. A plain VideoPresentationFactory injection is bound
 * separately to FirstMatchVideoPresentationFactory. The bindings of AdEnabledVideoModule_Dagger
 * are pulled into the same graph through the includes list.
 */
package com.amazon.avod.media.guice;

import android.content.Context;

import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.ExternalDevices;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.platform.power.AndroidLockFactory;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory;
import com.amazon.avod.media.playback.support.CachingPlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.ConfigurablePlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.profiling.PerfTracerMediaProfiler;
import com.amazon.avod.media.service.AVODContentUrlFetcher;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService;
import com.amazon.avod.media.service.WidevineAvodLicensingService;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import java.util.concurrent.ExecutorService;

import javax.inject.Singleton;

/** Dagger Module from which we will provide internal dependencies needed by the player */
@Module(includes = { AdEnabledVideoModule_Dagger.class })
public class MediaModule_Dagger {

    // Scoped with @Singleton, so the component creates one PerfTracerMediaProfiler and hands that
    // same object to every MediaProfiler injection.
    @Provides
    @Singleton
    MediaProfiler provideMediaProfiler() {
        return new PerfTracerMediaProfiler();
    }

    // The evaluator is built around the RendererSchemeController the graph supplies, and
    // @Singleton keeps that first instance for every later injection.
    @Provides
    @Singleton
    ConfigurablePlaybackSupportEvaluator provideConfigurablePlaybackSupportEvaluator(final RendererSchemeController schemeController) {
        return new ConfigurablePlaybackSupportEvaluator(schemeController);
    }

    // The method calls the class's static getInstance rather than constructing an evaluator, so
    // that class decides which object is returned; the module builds none itself.
    @Provides
    @Singleton
    PlaybackSupportEvaluator providePlaybackSupportEvaluator() {
        return CachingPlaybackSupportEvaluator.getInstance();
    }

    // This binding also comes from a static getInstance, so PrioritizingDownloadService governs
    // the object behind DownloadService.
    @Provides
    @Singleton
    DownloadService provideDownloadService() {
        return PrioritizingDownloadService.getInstance();
    }

    // The binding has no scope, so every injection reads the executor from the shared context
    // again; whatever that context holds at injection time is what consumers get.
    @Provides
    ExecutorService provideExecutorService(final MediaSystemSharedContext mediaSystemSharedContext) {
        return mediaSystemSharedContext.getExecutorService();
    }

    // The Android Context also comes straight from the shared context on each injection, with no
    // caching in the module.
    @Provides
    Context provideAppContext(final MediaSystemSharedContext mediaSystemSharedContext) {
        return mediaSystemSharedContext.getAppContext();
    }

    @Provides
    @Singleton
    PlayerLifecycleConfig providePlayerLifecycleConfig() {
        // PlayerLifecycleConfig is likewise taken from its static getInstance rather than built
        // here.
        return PlayerLifecycleConfig.getInstance();
    }

    // @IntoSet contributes the synchronizer as one element of the Set<MediaComponent> multibinding
    // instead of binding MediaComponent directly.
    @Provides
    @IntoSet
    MediaComponent getHeuristicsConfigurationSynchronizerAsMediaComponent(
            final DefaultHeuristicsConfigurationSynchronizer heuristicsConfigurationSynchronizer) {
        return heuristicsConfigurationSynchronizer;
    }

    // This method is one of three in this module, with the Android and image ones, that add
    // elements to Set<VideoPresentationFactory>.
    @Provides
    @IntoSet
    VideoPresentationFactory provideAdEnabledVideoPresentationFactory(final AdEnabledVideoPresentationFactory factory) {
        return factory;
    }
    @Provides
    @IntoSet
    VideoPresentationFactory provideAndroidVideoPresentationFactory(final AndroidVideoPresentationFactory factory) {
        return factory;
    }
    // The interface-to-implementation bindings here carry no scope, so the lifetime of each object
    // is set by the implementation's own binding.
    @Provides
    ContentUrlFetcher provideContentUrlFetcher(final AVODContentUrlFetcher contentUrlFetcher) {
        return contentUrlFetcher;
    }
    // The same AndroidPlatform type satisfies both ExternalDevices and FileSystem; whether the two
    // share one object depends on how AndroidPlatform is scoped.
    @Provides
    ExternalDevices provideExternalDevices(final AndroidPlatform androidPlatform) {
        return androidPlatform;
    }
    @Provides
    FileSystem provideFileSystem(final AndroidPlatform androidPlatform) {
        return androidPlatform;
    }
    @Provides
    @IntoSet
    VideoPresentationFactory provideImageVideoPresentationFactory(final ImageVideoPresentationFactory factory) {
        return factory;
    }
    // @Singleton keeps one PlayReady licensing service per component, and the Widevine binding
    // below is scoped the same way.
    @Provides
    @Singleton
    PlayReadyLicensingService providePlayReadyLicensingService(final PlayReadyAvodLicensingService service) {
        return service;
    }
    @Provides
    PowerManagementLockFactory providePowerManagementLockFactory(final AndroidLockFactory androidLockFactory) {
        return androidLockFactory;
    }
    // This binding is separate from the set: injecting VideoPresentationFactory yields
    // FirstMatchVideoPresentationFactory, while injecting Set<VideoPresentationFactory> yields the
    // three contributed factories.
    @Provides
    VideoPresentationFactory provideVideoPresentationFactory(final FirstMatchVideoPresentationFactory factory) {
        return factory;
    }
    @Provides
    @Singleton
    WidevineLicensingService provideWidevineLicensingService(final WidevineAvodLicensingService service) {
        return service;
    }
}
