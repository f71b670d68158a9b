/*
 * Declares the accessors through which a playback session gets the shared services it works with:
 * the executor, DRM, event buses, reporters, ads, downloads, caching and profiling. Every accessor
 * is marked @Nonnull, so an implementation must supply each service instead of returning null, and
 * callers may use the results without null checks. No setter, creation or release method is
 * declared, so building, sharing and disposing of these objects is up to each implementation.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.media.service.PlaybackHealthServiceController;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Resources for the {@link PlaybackSession}.
 */
public interface PlaybackSessionResources {

    // simple getters

    @Nonnull
    ExecutorService getExecutor();

    @Nonnull
    LiveWindowDuration getLiveWindowDuration();

    @Nonnull
    TimelineMonitor getTimelineMonitor();

    /**
     * Returns a factory for the same reporter type that the next two accessors hand out as
     * ready-made instances.
     */
    @Nonnull
    PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory();

    @Nonnull
    PlaybackMediaEventReporters getMediaEventReportersAd();

    /**
     * This accessor has the same return type as getMediaEventReportersAd, so the compiler will not
     * catch a caller that picks the wrong one of the two. Choose the accessor by the content being
     * reported.
     */
    @Nonnull
    PlaybackMediaEventReporters getMediaEventReportersMain();

    @Nonnull
    DiagnosticDataCollector getDataCollector();

    @Nonnull
    BaseDrmSystem getDrmSystem();

    /**
     * The license acquirer and the DRM system above come from separate accessors, and nothing in
     * this interface requires them to match.
     */
    @Nonnull
    DrmLicenseAcquirer getLicenseAcquirer();

    @Nonnull
    SmoothStreamingContentEventAdapter getContentEventAdapter();

    @Nonnull
    SmoothStreamingBitrateChangeAdapter getBitrateChangeAdapter();

    @Nonnull
    SmoothStreamingVideoPresentationEventReporter getEventReporter();

    @Nonnull
    ContentSessionFactory getContentSessionFactory();

    @Nonnull
    AndroidIdentity getIdentity();

    @Nonnull
    VideoCacheManager getCacheManager();

    @Nonnull
    SubtitlesEngine getSubtitlesEngine();

    @Nonnull
    AdEventTransport getAdEventBus();

    @Nonnull
    ContentManagementEventBus getContentManagementEventBus();

    @Nonnull
    LifecycleProfiler getLifecycleProfiler();

    @Nonnull
    PlaybackEventTransport getPlaybackEventTransport();

    @Nonnull
    VideoPlayerLifecyleEventHandler getVideoPlayerLifecyleEventHandler();

    @Nonnull
    PmetAcquisitionEventListener getPmetAcquisitionEventListener();

    @Nonnull
    UserDownloadManager getDownloadManager();

    @Nonnull
    AdPlanFactory getAdPlanFactory();

    @Nonnull
    AdUriProxy getAdUriProxy();

    @Nonnull
    DownloadService getDownloadService();

    @Nonnull
    PlaybackSupportEvaluator getPlaybackSupportEvaluator();

    @Nonnull
    PlaybackSessionFailureManager getPlaybackSessionFailureManager();

    @Nonnull
    PlaybackHealthServiceController getPlaybackHealthServiceController();

    /**
     * DAGBasedPlaybackSessionContext's constructor takes a controller of this type and calls
     * getRendererScheme(null, null) on it. Both the scheme type and the current DRM scheme it gets
     * back must be non-null, or checkNotNull throws while the context is being built.
     */
    @Nonnull
    RendererSchemeController getRendererSchemeController();

    /**
     * Its return type is MediaProfiler, separate from the LifecycleProfiler that
     * getLifecycleProfiler returns, so profiling data can go to either object depending on which
     * accessor a caller uses.
     */
    @Nonnull
    MediaProfiler getProfiler();


    @Nonnull
    VideoPlaybackEngineFactory getVideoPlaybackEngineFactory();

    @Nonnull
    AVODContentUrlPolicyManager getContentUrlPolicyManager();

    @Nonnull
    PlaybackConfig getPlaybackConfig();
}
