/*
 * Gets a parsed, validated manifest by giving a retrying acquirer a set of callbacks that check,
 * read, save and delete the manifest in the content store. The retrying acquirer decides when each
 * callback runs. The callbacks here add the disk load, the parse and the validation. Each manifest
 * read from the store is also passed to the capturer, which may upload it later. Configuration
 * sets the try count, backoff, timeout, compression flag and priority, and live streams use their
 * own try count and timeout. Profiler timers cover the whole acquisition, the disk load and the
 * parse.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.connectivity.ExponentialBackoff;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingDownloadExceptionUtils;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingRequestPrioritizationUtils;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.smoothstream.manifest.validation.ManifestValidationException;
import com.amazon.avod.content.smoothstream.manifest.validation.ManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.validation.ManifestValidatorFactory;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class manages the {@see Manifest} requests.
 * It will download and save to disk the manifest or it will load and parse a manifest from disk.
 * The manifest will be parsed into a {@see Manifest} object and returned after being validated.
 */
public class ManifestAcquirer implements ManifestAcquirerInterface {

    /**
     * These are profiler keys. The parse key is timed by both the media profiler and the per-call
     * lifecycle profiler.
     */
    private static class ProfilerMetrics {
        private static final String RTW_ACQUIRE_MANIFEST = "rtwAcquireManifest";
        private static final String RTW_LOAD_MANIFEST_FROM_DISK = "rtwLoadManifestFromDisk";
        private static final String RTW_PARSE_MANIFEST = "rtwParseManifest";
    }

    private final MediaProfiler mMediaProfiler;
    private final DeviceIdentity mDeviceIdentity;
    /**
     * Runs the download-and-retry loop and calls back into the callbacks built in
     * getManifestFromUrl.
     */
    private final RetryingObjectAcquirer<Manifest> mDelegate;

    private final SmoothStreamingContentStore mContentStore;
    private final SmoothStreamingDownloadExceptionUtils mExceptionUtils;
    private final ManifestParser mParser;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    private final ManifestValidator mManifestValidator;
    private final ManifestCapturerInterface mManifestCapturer;

    /**
     * When true, the live try count and the live download timeout are used.
     */
    private final boolean mIsLiveStream;

    /* Creates a ManifestAcquirer object */
    public ManifestAcquirer(
        @Nonnull final DownloadService downloadService,
        @Nonnull final ContentManagementEventBus eventBus,
        @Nonnull final MediaProfiler mediaProfiler,
        @Nonnull final SmoothStreamingContentStore contentStore,
        @Nonnull final ManifestParser parser,
        @Nonnull final ManifestCapturerInterface manifestCapturer,
        final boolean isLiveStream) {
        // Takes the device identity, playback config and validator from process-wide instances and
        // builds new helpers. The package-private constructor below lets each of these be injected
        // instead.
        this(mediaProfiler, MediaSystemSharedDependencies.getInstance().getDeviceIdentity(),
             new RetryingObjectAcquirer<Manifest>(downloadService, eventBus),
             contentStore,
             new SmoothStreamingDownloadExceptionUtils(),
             parser,
             SmoothStreamingPlaybackConfig.INSTANCE,
             new SmoothStreamingRequestPrioritizationUtils(SmoothStreamingPlaybackConfig.INSTANCE),
             new ManifestValidatorFactory().createManifestValidator(),
             manifestCapturer,
             isLiveStream);
    }

    /**
     * Every collaborator is checked for null here, so a missing dependency fails at construction
     * rather than partway through an acquisition.
     */
    ManifestAcquirer(
        @Nonnull final MediaProfiler mediaProfiler,
        @Nonnull final DeviceIdentity deviceIdentity,
        @Nonnull final RetryingObjectAcquirer<Manifest> delegate,
        @Nonnull final SmoothStreamingContentStore contentStore,
        @Nonnull final SmoothStreamingDownloadExceptionUtils exceptionUtils,
        @Nonnull final ManifestParser manifestParser,
        @Nonnull final SmoothStreamingPlaybackConfig config,
        @Nonnull final SmoothStreamingRequestPrioritizationUtils prioritizationUtils,
        @Nonnull final ManifestValidator manifestValidator,
        @Nonnull final ManifestCapturerInterface manifestCapturer,
        final boolean isLiveStream) {
        mMediaProfiler = Preconditions.checkNotNull(mediaProfiler, "mediaProfiler");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        mDelegate = Preconditions.checkNotNull(delegate, "delegate");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mExceptionUtils = Preconditions.checkNotNull(exceptionUtils, "exceptionUtils");
        mParser = Preconditions.checkNotNull(manifestParser, "parser");
        mConfig = Preconditions.checkNotNull(config, "config");
        mPrioritizationUtils = Preconditions.checkNotNull(prioritizationUtils, "prioritizationUtils");
        mManifestValidator = Preconditions.checkNotNull(manifestValidator, "manifestValidator");
        mManifestCapturer = Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
        mIsLiveStream = isLiveStream;
    }

    /**
     * Builds callbacks that capture this call's arguments, then hands them to the retrying
     * acquirer. A manifest returned here has passed validation; failures reach the caller as
     * ContentException.
     */
    @Override
    public Manifest getManifestFromUrl(@Nonnull final ContentUrlSelector contentUrlSelector,
                                       @Nonnull final String contentType,
                                       @Nonnull final File outputRootPath,
                                       @Nonnull final PlayableContent playableContent,
                                       @Nonnull final ContentSessionType sessionType,
                                       final boolean filterURLParameters,
                                       @Nonnull final DrmScheme drmScheme,
                                       @Nonnull final LifecycleProfiler lifecycleProfiler,
                                       @Nullable final String optionalParameter,
                                       @Nonnull final ContentType streamType) throws ContentException {
        final RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks<Manifest> callbacks = new RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks<Manifest>() {
            @Override
            public boolean localObjectExists() {
                // Availability, load and store all use the same key: session type, output root,
                // content and content type.
                return mContentStore.isManifestAvailable(sessionType, outputRootPath,
                        playableContent, contentType);
            }

            @Override
            public Manifest readLocalObject() throws ContentException {
                final ByteBuffer content;
                // The disk load is timed apart from parsing, and the finally stops its timer even
                // if loading throws.
                mMediaProfiler.start(ProfilerMetrics.RTW_LOAD_MANIFEST_FROM_DISK);
                try {
                    content = mContentStore.loadManifest(sessionType, outputRootPath, playableContent,
                            contentType);
                } finally {
                    mMediaProfiler.stop(ProfilerMetrics.RTW_LOAD_MANIFEST_FROM_DISK);
                }

                mMediaProfiler.start(ProfilerMetrics.RTW_PARSE_MANIFEST);
                lifecycleProfiler.start(ProfilerMetrics.RTW_PARSE_MANIFEST);

                // The capturer gets a rewound slice. The slice shares the bytes but has its own
                // position, so when the capturer thread decodes it, the position the parser reads
                // from is not moved. The cast through Buffer calls Buffer.rewind and then casts
                // the result back.
                mManifestCapturer.capture(new Date().getTime(),
                    (ByteBuffer) ((Buffer) content.slice()).rewind(),
                    contentUrlSelector.getCurrentContentUrl().getSessionId(),
                    mDeviceIdentity.getDeviceId(),
                    getObjectUrl(contentUrlSelector.getCurrentContentUrl()),
                    contentUrlSelector.getCurrentContentUrl().isTnf());

                try {
                    // Parsing and validation are both inside this try. A failure in either becomes
                    // a MALFORMED_MANIFEST ContentException that carries the manifest URL, or null
                    // if that URL is malformed.
                    final Manifest manifest = mParser.parse(content, drmScheme);
                    // Reports whether the manifest is multi-period. The capturer uses this to
                    // update its flags and may start a continuous upload.
                    mManifestCapturer.captureParsedData(manifest.hasMultiPeriodSupport());
                    return mManifestValidator.validate(manifest);
                } catch (final ManifestValidationException | IllegalArgumentException e) {
                    // The capturer gets the raw exception before it is wrapped, so the failing
                    // manifest can be uploaded with it.
                    mManifestCapturer.uploadFromException(e);
                    throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST, e.getMessage(),
                            null, URLUtils.nullWhenMalformed(getObjectUrl(contentUrlSelector.getCurrentContentUrl())));
                } finally {
                    mMediaProfiler.stop(ProfilerMetrics.RTW_PARSE_MANIFEST);
                    lifecycleProfiler.end(ProfilerMetrics.RTW_PARSE_MANIFEST);
                    // The buffer goes back to the content store only after parsing ends, whether
                    // it succeeded or failed.
                    mContentStore.releaseBuffer(sessionType, content);
                }
            }

            @Override
            public void deleteLocalObject() {
                // Deletes the errored content for this session, output root and content; content
                // type is not part of this call.
                mContentStore.deleteErroredContent(sessionType, outputRootPath, playableContent);
            }

            @Override
            public String getObjectUrl(final ContentUrl contentUrl) {
                return contentUrl.getUrl();
            }

            @Override
            public Map<String, String> getObjectHeaders() {
                // Manifest downloads send no extra request headers.
                return Collections.emptyMap();
            }

            @Override
            public void save(final InputStream inputStream, final int inputStreamLength) throws ContentException {
                // Stores the downloaded stream under the same key that readLocalObject loads from.
                mContentStore.storeManifest(sessionType, outputRootPath, playableContent, contentType, inputStream, inputStreamLength);
            }

            @Override
            public ContentException translateException(final Exception exception, @Nullable final DownloadStatistics statistics) {
                // Uses the manifest-specific translation and passes null as its second argument.
                return mExceptionUtils.translateExceptionForManifest(exception, null, statistics);
            }
        };

        // Times the whole acquisition, retries included. The finally stops the timer even when a
        // ContentException escapes.
        mMediaProfiler.start(ProfilerMetrics.RTW_ACQUIRE_MANIFEST);
        try {
            // The try count depends on the live flag. An ExponentialBackoff is built from the
            // configured min, max and growth factor only when the config allows it; otherwise null
            // is passed. The compression argument is the negation of the compression-enabled
            // setting. Live streams use the live download timeout.
            return mDelegate.acquireObject(contentUrlSelector,
                    playableContent,
                    sessionType,
                    mConfig.getNumberOfManifestDownloadTries(mIsLiveStream),
                    mConfig.getStreamingRetryDelayBackoff(),
                    mConfig.isManifestRetryWithExponentialBackoffAllowed() ? new ExponentialBackoff(mConfig.getManifestDownloadRetryMinBackoffMillis().getTotalMilliseconds(),
                            mConfig.getManifestDownloadRetryMaxBackoffMillis().getTotalMilliseconds(),
                            mConfig.getManifestDownloadRetryBackoffGrowthFactor()) : null,
                    callbacks,
                    mPrioritizationUtils.computeManifestPriority(sessionType),
                    !mConfig.isManifestDownloadCompressionEnabled(),
                    mConfig.requestEncodedDashManifest(),
                    mIsLiveStream ? mConfig.getLiveManifestDownloadTimeout() : mConfig.getManifestDownloadTimeout(),
                    filterURLParameters,
                    optionalParameter,
                    DownloadType.MANIFEST,
                    streamType);
        } finally {
            mMediaProfiler.stop(ProfilerMetrics.RTW_ACQUIRE_MANIFEST);
        }
    }

    @Override
    public void shutdown() {
        // Shutting down the acquirer disables the capturer and stops its executor.
        mManifestCapturer.shutdown();
    }
}
