package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.uriproxy.EnhancedURI;
import com.amazon.avod.media.framework.uriproxy.PersistentUriProxy;
import com.amazon.avod.media.framework.uriproxy.UriProxy;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.playback.event.playback.AdAcquisitionDownloadedEvent;
import com.amazon.avod.playback.event.playback.AdAcquisitionErroredEvent;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Caches files retrieved by ad clip URIs, either in a playback session cache or, when enabled, in a persistent cache.
 * Download results are reported as QoS events.
 */
@Singleton
public class AdUriProxy
{
    /**
     * Separate directories for the persistent cache and the per-session cache.
     */
    private static final String AD_CACHE_DIRECTORY = "adPersistentCache";
    private static final String AD_TEMP_DIRECTORY = "adSessionCache";

    private final UriProxy mSessionUriProxy;

    private final PersistentUriProxy mPersistentUriProxy;

    private final AdsConfig mConfig;

    @Nonnull
    private QOSCommunicationService mQOSCommunicationService;

    /**
     * Constructs a new instance of {@link AdUriProxy} given a download service and the filesystem.
     *
     * @param  downloadService The service to use for downloading.
     * @param fileSystem The filesystem instance.
     * @param sharedExecutor The executor used by the caches.
     * @param qosCommunicationService Communication service to report the diagnostics metrics. Must not be {@code null}.
     */
    @Inject
    public AdUriProxy(final DownloadService downloadService,
                      final FileSystem fileSystem,
                      final ExecutorService sharedExecutor,
                      @Nonnull final QOSCommunicationService qosCommunicationService)
    {
        // Both caches share the download service, file system and executor, and use the preload
        // download timeout converted to nanoseconds. Only the persistent cache is given a maximum
        // size.
        mSessionUriProxy = new UriProxy(downloadService, fileSystem, sharedExecutor, AD_TEMP_DIRECTORY,
                AdsConfig.getInstance().getPreloadDownloadTimeout().getTotalNanoSeconds(), PriorityTier.AUXILIARY_REQUIRED);

        mPersistentUriProxy = new PersistentUriProxy(downloadService, fileSystem,
                sharedExecutor, AD_CACHE_DIRECTORY, AdsConfig.getInstance().getPreloadDownloadTimeout().getTotalNanoSeconds(),
                AdsConfig.getInstance().getCacheMaxSizeBytes(), PriorityTier.AUXILIARY_REQUIRED);
        // getPrimePreRollCacheEnabled is consulted on every call below rather than once here.
        mConfig = AdsConfig.getInstance();
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
    }

    /**
     * Looks up the cached file URI for the specified URI.
     *
     * @param originalUri
     *            The original source URI. {@code null} URIs are quietly ignored.
     * @param fetchFromPersistentCache Value chosen by the caller indicating whether or not to also search the persistent cache
     *                                 when the session cache has no entry for the uri
     * @return The cached URI, or {@code null} if there is none or {@code originalUri} is {@code null}.
     */
    public URI lookup(@Nullable final EnhancedURI originalUri, final boolean fetchFromPersistentCache)
    {
        if (originalUri == null)
        {
            return null;
        }

        // The session cache is always checked first. The persistent cache is only a fallback on a
        // miss, when the flag is on and the caller asked for it.
        final URI fileUri = mSessionUriProxy.lookup(originalUri);

        if (fileUri == null && mConfig.getPrimePreRollCacheEnabled() && fetchFromPersistentCache)
        {
            return mPersistentUriProxy.lookup(originalUri);
        }
        return fileUri;
    }

    /**
     * Indicates whether or not the session cache, or the persistent cache when enabled, contains the file for the URI.
     *
     * @param uri
     *            The URI whose file system location is desired.
     * @return {@code true} if the file is cached; {@code false} otherwise.
     */
    public boolean contains(final EnhancedURI uri)
    {
        // && binds tighter than ||, so this reads: session hit, or flag on and persistent hit.
        return mSessionUriProxy.contains(uri) || mConfig.getPrimePreRollCacheEnabled() && mPersistentUriProxy.contains(uri);
    }

    /**
     * Loads the specified URI to the local file system.
     *
     * @param originalUri
     *            The desired URI to cache. Note that this must be the original remote URI; a
     *            file:// reference is not valid.
     * @param timeoutTimeSpan
     *            The timeout value for the download.
     * @param savePersistentCache boolean value if the ad shoud be loaded into persistent cache
     * @param consumptionId consumptionId for logging
     */
    public void load(final EnhancedURI originalUri, final TimeSpan timeoutTimeSpan,
                     final int priority, final boolean savePersistentCache, final String consumptionId)
    {
        // Goes to exactly one cache: the persistent one when both the flag and the caller allow
        // it, the session one otherwise.
        if (mConfig.getPrimePreRollCacheEnabled() && savePersistentCache)
        {
            mPersistentUriProxy.load(originalUri, timeoutTimeSpan.getTotalNanoSeconds(), priority, savePersistentCache,
                                     new AdUriProxyDownloadListener(consumptionId));
        }
        else
        {
            mSessionUriProxy.load(originalUri, timeoutTimeSpan.getTotalNanoSeconds(), priority, savePersistentCache,
                                  new AdUriProxyDownloadListener(consumptionId));
        }
    }

    /**
     * Loads the specified URI to the persistent cache with BACKGROUND priority.
     *
     * @param originalUri
     *            The desired URI to cache. Note that this must be the original remote URI; a
     *            file:// reference is not valid.
     * @param savePersistentCache boolean value if the ad shoud be loaded into persistent cache
     * @param consumptionId consumptionId for logging
     */
    public void delayLoad(final EnhancedURI originalUri,
                          final int priority,
                          final boolean savePersistentCache, final String consumptionId)
    {
        // Does nothing unless the flag is on, the caller asked for persistence, the URI is
        // non-null and priority is positive. The download has no practical timeout, since
        // Long.MAX_VALUE nanoseconds is used, and runs in the BACKGROUND tier.
        if (mConfig.getPrimePreRollCacheEnabled() && savePersistentCache && originalUri != null && priority > 0)
        {
            mPersistentUriProxy.load(originalUri,
                                     Long.MAX_VALUE,
                                     priority,
                                     savePersistentCache,
                                     PriorityTier.BACKGROUND,
                                     new AdUriProxyDownloadListener(consumptionId));
        }
    }

    /**
     * Removes the specified URI from the session cache.
     *
     * @param originalUri
     *            The original remote URI to remove.
     */
    public void remove(final EnhancedURI originalUri)
    {
        // Only the session cache is touched; persistent entries survive.
        mSessionUriProxy.remove(originalUri);
    }

    /**
     * Syncs the persistent cache when it is enabled.
     */
    public void sync()
    {
        if (mConfig.getPrimePreRollCacheEnabled())
        {
            mPersistentUriProxy.sync();
        }
    }

    /**
     * Cleans up the playback session cache and, when enabled, the persistent cache.
     */
    public void cleanup()
    {
        // The persistent cache is cleaned before the session cache; with the flag off, only the
        // session cache is cleaned.
        if (mConfig.getPrimePreRollCacheEnabled())
        {
            mPersistentUriProxy.cleanup();
        }
        mSessionUriProxy.cleanup();
    }

    /**
     * Cancels the download of the specified URI in the session cache and, when enabled, the persistent cache.
     *
     * @param originalUri
     *            The URI whose download is to be cancelled.
     */
    public void cancel(final EnhancedURI originalUri)
    {
        // Cancels in both caches because load may have put the URI in either one.
        if (mConfig.getPrimePreRollCacheEnabled())
        {
            mPersistentUriProxy.cancel(originalUri);
        }
        mSessionUriProxy.cancel(originalUri);
    }

    /**
     * Reports ad download results as QoS events.
     */
    class AdUriProxyDownloadListener implements DownloadListener
    {
        private final String mConsumptionId;

        /**
         * The consumptionId is attached to every event posted for this download.
         */
        public AdUriProxyDownloadListener(final String consumptionId)
        {
            mConsumptionId = consumptionId;
        }

        @Override
        public void onSuccess(final DownloadRequest request, final DownloadStatistics stats)
        {
            mQOSCommunicationService.getEventTransport().postEvent(
                    new AdAcquisitionDownloadedEvent(request, stats, mConsumptionId));
        }

        @Override
        public void onFailure(final DownloadRequest request, final Exception exception, final DownloadStatistics stats)
        {
            mQOSCommunicationService.getEventTransport().postEvent(
                    new AdAcquisitionErroredEvent(request, exception, stats, mConsumptionId));
        }

        /**
         * Cancellations and progress post no QoS event; only success and failure are reported.
         */
        @Override
        public void onCancel(final DownloadRequest request)
        {
            // do nothing
        }

        @Override
        public void onDownloadProgress(final DownloadRequest request, final DownloadStatistics stats, final long bytesWritten)
        {
            // do nothing
        }
    }
}
