/*
 * Picks one of four session factories for each content session request and forwards the call to it
 * unchanged. All three public creation methods go through the private selector, which reads the
 * first content URL and the session type. DASH URLs go to the download, plain or Miyagi DASH
 * factory, and any other URL goes to the smooth-streaming heuristics factory. The Miyagi choice
 * also depends on the heuristics configuration synchronizer being initialized and on the service
 * config flag. Both are read again on every call, so the route can change between sessions without
 * rebuilding this object.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.smoothstream.DashContentSessionFactory;
import com.amazon.avod.smoothstream.DashDownloadContentSessionFactory;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injection provides one shared instance; every field is final and set once in the constructor,
 * and no method reassigns any of them.
 */
@Singleton
public class CompositeContentSessionFactory implements ContentSessionFactory {

    /**
     * Target for DASH URLs when the session is progressive playback, or when Miyagi cannot be
     * chosen for the other non-download types.
     */
    private final ContentSessionFactory mDashSessionFactory;
    /**
     * Target for DASH sessions that are neither downloads nor progressive playback, once the
     * synchronizer is initialized and Miyagi is enabled.
     */
    private final ContentSessionFactory mDashMiyagiContentSessionFactory;
    /**
     * Target for every DASH URL whose session type is DOWNLOAD.
     */
    private final ContentSessionFactory mDashDownloadContentSessionFactory;
    /**
     * Only asked isInitialized() during selection; nothing in this class starts or drives the
     * synchronization.
     */
    private final DefaultHeuristicsConfigurationSynchronizer mDefaultHeuristicsConfigurationSynchronizer;
    /**
     * Target for every request whose first URL is not DASH, whatever the session type, downloads
     * included.
     */
    private final ContentSessionFactory mSmoothStreamingDashHeuristicsContentSessionFactory;
    /**
     * Read on each selection for the Miyagi flag, and only after the synchronizer reports it is
     * initialized, because the && short-circuits.
     */
    private final AVODServiceConfig mAVODServiceConfig;

    /**
     * Constructor used by dependency injection; it takes the config from the global
     * AVODServiceConfig.getInstance() and delegates to the package-private constructor.
     */
    @Inject
    public CompositeContentSessionFactory(final DashContentSessionFactory dashSessionFactory,
                                          final DashMiyagiContentSessionFactory dashMiyagiContentSessionFactory,
                                          @Nonnull final SmoothStreamingDashHeuristicsContentSesionFactory smoothStreamingDashHeuristicsContentSesionFactory,
                                          final DashDownloadContentSessionFactory dashDownloadContentSessionFactory,
                                          final DefaultHeuristicsConfigurationSynchronizer defaultHeuristicsConfigurationSynchronizer) {
        this(dashSessionFactory, dashMiyagiContentSessionFactory, smoothStreamingDashHeuristicsContentSesionFactory,
                dashDownloadContentSessionFactory, defaultHeuristicsConfigurationSynchronizer, AVODServiceConfig.getInstance());
    }

    /**
     * Package-private so code in this package can supply its own AVODServiceConfig instead of the
     * global one; it only stores the references and checks none of them.
     */
    CompositeContentSessionFactory(@Nonnull final DashContentSessionFactory dashSessionFactory,
                                   @Nonnull final DashMiyagiContentSessionFactory dashMiyagiContentSessionFactory,
                                   @Nonnull final SmoothStreamingDashHeuristicsContentSesionFactory smoothStreamingDashHeuristicsContentSesionFactory,
                                   @Nonnull final DashDownloadContentSessionFactory dashDownloadContentSessionFactory,
                                   @Nonnull final DefaultHeuristicsConfigurationSynchronizer defaultHeuristicsConfigurationSynchronizer,
                                   @Nonnull final AVODServiceConfig avodServiceConfig) {

        mDashSessionFactory = dashSessionFactory;
        mDashMiyagiContentSessionFactory = dashMiyagiContentSessionFactory;
        mDashDownloadContentSessionFactory = dashDownloadContentSessionFactory;
        mDefaultHeuristicsConfigurationSynchronizer = defaultHeuristicsConfigurationSynchronizer;
        mSmoothStreamingDashHeuristicsContentSessionFactory = smoothStreamingDashHeuristicsContentSesionFactory;
        mAVODServiceConfig = avodServiceConfig;
    }
    /**
     * Chooses the delegate from urls and contentSessionType, then passes all twelve arguments
     * through in the same order, nullable ones included, so the delegate sees the same type and
     * URLs that picked it.
     */
    @Override
    public ContentSession newContentSession(@Nonnull final VideoSpecification videoSpecification,
                                            @Nonnull final File localCacheDirectory,
                                            @Nonnull final ContentSessionType contentSessionType,
                                            @Nonnull final AudioVideoUrls urls,
                                            @Nonnull final DrmScheme drmScheme,
                                            @Nonnull final RendererSchemeType rendererSchemeType,
                                            @Nonnull final LifecycleProfiler lifecycleProfiler,
                                            @Nullable final LiveWindowDuration liveWindowDuration,
                                            @Nullable final String downloadId,
                                            @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                            @Nonnull final PlaybackEventReporter playbackEventReporter,
                                            @Nonnull final ManifestCapturerInterface manifestCapturer) {

        return getContentSessionFactory(urls, contentSessionType).newContentSession(videoSpecification,
                localCacheDirectory,
                contentSessionType,
                urls,
                drmScheme,
                rendererSchemeType,
                lifecycleProfiler,
                liveWindowDuration,
                downloadId,
                contentManagementEventBus,
                playbackEventReporter,
                manifestCapturer);
    }

    /**
     * Takes a ContentSessionConfiguration instead of a downloadId; routing is identical, so the
     * same URL and type reach the same delegate as in the other overload.
     */
    @Override
    public ContentSession newContentSession(@Nonnull final VideoSpecification videoSpecification,
                                            @Nonnull final File localCacheDirectory,
                                            @Nonnull final ContentSessionType contentSessionType,
                                            @Nonnull final AudioVideoUrls urls,
                                            @Nonnull final ContentSessionConfiguration contentSessionConfiguration,
                                            @Nonnull final DrmScheme drmScheme,
                                            @Nonnull final RendererSchemeType rendererSchemeType,
                                            @Nonnull final LifecycleProfiler lifecycleProfiler,
                                            @Nullable final LiveWindowDuration liveWindowDuration,
                                            @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                            @Nonnull final PlaybackEventReporter playbackEventReporter,
                                            @Nonnull final ManifestCapturerInterface manifestCapturer) {
        return getContentSessionFactory(urls, contentSessionType).newContentSession(videoSpecification,
                localCacheDirectory,
                contentSessionType,
                urls,
                contentSessionConfiguration,
                drmScheme,
                rendererSchemeType,
                lifecycleProfiler,
                liveWindowDuration,
                contentManagementEventBus,
                playbackEventReporter,
                manifestCapturer);
    }

    /**
     * Single-file sessions follow the same routing as streamed ones, so a single-file DASH request
     * with DOWNLOAD type still goes to the download factory.
     */
    @Override
    public ContentSession newSingleFileContentSession(@Nonnull final VideoSpecification videoSpecification,
                                                      @Nonnull final File localCacheDirectory,
                                                      @Nonnull final ContentSessionType contentSessionType,
                                                      @Nonnull final AudioVideoUrls urls,
                                                      @Nonnull final DrmScheme drmScheme,
                                                      @Nonnull final RendererSchemeType rendererSchemeType,
                                                      @Nonnull final LifecycleProfiler lifecycleProfiler,
                                                      @Nonnull final PlaybackEventReporter playbackEventReporter,
                                                      @Nonnull final ManifestCapturerInterface manifestCapturer) {
        return getContentSessionFactory(urls, contentSessionType).newSingleFileContentSession(videoSpecification,
                localCacheDirectory,
                contentSessionType,
                urls,
                drmScheme,
                rendererSchemeType,
                lifecycleProfiler,
                playbackEventReporter,
                manifestCapturer);
    }

    /**
     * Checks run in a fixed order: the DASH test first, then DOWNLOAD, then PROGRESSIVE_PLAYBACK,
     * and only the remaining types can reach Miyagi. For example, a DASH URL with DOWNLOAD type
     * returns the download factory even when Miyagi is enabled. The same URL with another
     * non-progressive type, an initialized synchronizer and the flag set returns the Miyagi
     * factory.
     */
    private ContentSessionFactory getContentSessionFactory(@Nonnull final AudioVideoUrls urls,
                                                           @Nonnull final ContentSessionType contentSessionType) {
        // Only the first content URL is examined, so a list is routed by its first entry alone.
        if (ContentUrl.isDashUrl(urls.getContentUrls().get(0))) {
            if (contentSessionType == ContentSessionType.DOWNLOAD) {
                return mDashDownloadContentSessionFactory;
            } else if (contentSessionType == ContentSessionType.PROGRESSIVE_PLAYBACK) {
                // Progressive playback always uses the plain DASH factory, never Miyagi.
                return mDashSessionFactory;
            } else if (mDefaultHeuristicsConfigurationSynchronizer.isInitialized() && mAVODServiceConfig.isMiyagiEnabled()) {
                // Both conditions must hold; until the synchronizer is initialized, DASH streaming
                // falls back to the plain factory even with Miyagi enabled.
                return mDashMiyagiContentSessionFactory;
            } else {
                // Reached for DASH sessions of the remaining types when either Miyagi condition
                // fails.
                return mDashSessionFactory;
            }
        } else {
            // Non-DASH URLs skip the session-type checks entirely.
            return mSmoothStreamingDashHeuristicsContentSessionFactory;
        }
    }
}
