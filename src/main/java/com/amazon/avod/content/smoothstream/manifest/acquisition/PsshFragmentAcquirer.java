/*
 * Resolves the DRM protection header (PSSH) for a fragment range of the selected audio or video
 * stream. It builds one SmoothStreamingURI from the stream's first sorted quality level and gives
 * RetryingObjectAcquirer a set of callbacks. These callbacks look in the content store first, and
 * otherwise download the fragment, store it and read it back. Reading back loads the stored
 * fragment, copies it into a byte array, parses it with Mp4FragmentParser and takes the PSSH from
 * the result, asking for the PlayReady form only when the DRM scheme is PLAYREADY. Profiler timers
 * wrap the whole acquisition, the disk load and the parse.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingDownloadExceptionUtils;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingRequestPrioritizationUtils;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.memory.SlowGrowingDirectBuffer;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * PsshFragmentAcquirer fetches PSSH fragments and parses them with {@link Mp4FragmentParser} in order to extract the PSSH, which
 * has DRM initialization data.
 */
public class PsshFragmentAcquirer {
    /**
     * Passed to acquireObject as disableCompression, so the download request for the PSSH fragment
     * is sent with compression disabled.
     */
    private static final boolean PSSH_FRAGMENT_DISABLE_COMPRESSION = true;
    /**
     * Initial size of the SlowGrowingDirectBuffer that a new parse call receives each time a
     * stored fragment is parsed.
     */
    private static final int VIDEO_FRAGMENT_BUFFER_DEFAULT_LENGTH_BYTES = 1_048_576;
    private final MediaProfiler mMediaProfiler;
    /**
     * One instance is used for every call on this object, and acquireObject synchronizes on it, so
     * acquisitions made through this acquirer run one at a time.
     */
    private final RetryingObjectAcquirer<ProtectionHeader> mDelegate;
    private final SmoothStreamingContentStore mContentStore;
    private final SmoothStreamingDownloadExceptionUtils mExceptionUtils;
    private final Mp4FragmentParser mParser;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    /**
     * May be null; a null scheme makes getPssh receive false, the same as any scheme other than
     * PLAYREADY.
     */
    private final DrmScheme mDrmScheme;

    /**
     * Production constructor: creates its own RetryingObjectAcquirer, exception utils and
     * prioritization utils, and takes config from the SmoothStreamingPlaybackConfig singleton.
     */
    public PsshFragmentAcquirer(
            @Nonnull final DownloadService downloadService,
            @Nonnull final ContentManagementEventBus contentManagementEventBus,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final Mp4FragmentParser parser,
            @Nullable final DrmScheme drmScheme) {
        this(
                mediaProfiler,
                new RetryingObjectAcquirer<ProtectionHeader>(downloadService, contentManagementEventBus),
                contentStore,
                new SmoothStreamingDownloadExceptionUtils(),
                parser,
                SmoothStreamingPlaybackConfig.INSTANCE,
                new SmoothStreamingRequestPrioritizationUtils(SmoothStreamingPlaybackConfig.INSTANCE),
                drmScheme
        );
    }

    /**
     * Takes every collaborator so that each can be substituted; all of them are null-checked
     * except drmScheme.
     */
    PsshFragmentAcquirer(
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final RetryingObjectAcquirer<ProtectionHeader> delegate,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final SmoothStreamingDownloadExceptionUtils exceptionUtils,
            @Nonnull final Mp4FragmentParser parser,
            @Nonnull final SmoothStreamingPlaybackConfig config,
            @Nonnull final SmoothStreamingRequestPrioritizationUtils prioritizationUtils,
            @Nullable final DrmScheme drmScheme) {
        mMediaProfiler = Preconditions.checkNotNull(mediaProfiler, "mediaProfiler");
        mDelegate = Preconditions.checkNotNull(delegate, "delegate");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mExceptionUtils = Preconditions.checkNotNull(exceptionUtils, "exceptionUtils");
        mParser = Preconditions.checkNotNull(parser, "parser");
        mConfig = Preconditions.checkNotNull(config, "config");
        mPrioritizationUtils = Preconditions.checkNotNull(prioritizationUtils, "prioritizationUtils");
        mDrmScheme = drmScheme;
    }

    /**
     * Single-fragment form: passes fragmentIndex as both the start and the end of the range.
     */
    public ProtectionHeader getProtectionHeaderFromFragment(
            final int fragmentIndex,
            @Nonnull final ContentUrlSelector contentUrlSelector,
            @Nonnull final ContentSessionContext sessionContext,
            final boolean isVideo,
            @Nullable final String requestId) throws ContentException {
        return getProtectionHeaderFromFragment(fragmentIndex, fragmentIndex, contentUrlSelector, sessionContext, isVideo, requestId);
    }

    /**
     * Blocks the caller until the header is read from the store or downloaded, and throws
     * ContentException once the acquirer gives up.
     */
    public ProtectionHeader getProtectionHeaderFromFragment(
            final int startFragmentIndex,
            final int endFragmentIndex,
            @Nonnull final ContentUrlSelector contentUrlSelector,
            @Nonnull final ContentSessionContext sessionContext,
            final boolean isVideo,
            @Nullable final String requestId) throws ContentException {

        // isVideo true selects the session's video stream; false selects the audio stream.
        final StreamIndex streamIndex = isVideo ? sessionContext.getStreamSelections().getVideoStream()
                                                : sessionContext.getStreamSelections().getAudioStream();

        // Uses the first entry of the quality levels sorted for startFragmentIndex; an empty array
        // would throw ArrayIndexOutOfBoundsException here.
        final QualityLevel representativeQualityLevel = streamIndex.getSortedQualityLevels(startFragmentIndex)[0];

        // This one URI is the key for store lookup, read, delete and save, and also the source of
        // the download path and headers, so all callbacks refer to the same fragment range.
        final SmoothStreamingURI psshFragmentUrl = new SmoothStreamingURI(
                streamIndex,
                representativeQualityLevel,
                startFragmentIndex,
                endFragmentIndex,
                true
        );

        // Try-local-else-network mechanics
        final RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks<ProtectionHeader> callbacks = new RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks<ProtectionHeader>() {
            @Override
            public boolean localObjectExists() {
                // Any stored quality of this fragment counts, not only representativeQualityLevel,
                // so a copy stored at a different quality is reused instead of being downloaded.
                return mContentStore.isAnyFragmentAvailable(sessionContext, psshFragmentUrl);
            }

            @Override
            public ProtectionHeader readLocalObject() throws ContentException {
                final ByteBuffer fragmentByteBuffer;
                mMediaProfiler.start(ProfilerMetrics.RTW_LOAD_PSSH_FRAGMENT_FROM_DISK);
                try {
                    // Picks which stored quality to load, since localObjectExists accepted any
                    // available quality.
                    final SmoothStreamingURI fileForPsshFragment = mContentStore.getBestQualityAvailable(sessionContext,
                                                                                                                 psshFragmentUrl);
                    fragmentByteBuffer = mContentStore.loadFragment(sessionContext, fileForPsshFragment);
                } finally {
                    mMediaProfiler.stop(ProfilerMetrics.RTW_LOAD_PSSH_FRAGMENT_FROM_DISK);
                }

                // Copies from index 0 up to the buffer's capacity; rewind sets the position back
                // to 0 so that get reads from the start whatever position the loaded buffer had.
                final int length = fragmentByteBuffer.capacity();
                final byte[] data = new byte[length];
                fragmentByteBuffer.rewind();
                fragmentByteBuffer.get(data, 0, length);

                mMediaProfiler.start(ProfilerMetrics.RTW_PARSE_PSSH_FRAGMENT);
                try {
                    // Offset 0 with length as the limit covers the whole copied array; the parser
                    // works on this heap copy, not on the store's buffer.
                    return mParser.parse(
                            data,
                            0,
                            length, // Limit is actually size+offset which is same for offset 0
                            psshFragmentUrl.isAudio(),
                            new SlowGrowingDirectBuffer(VIDEO_FRAGMENT_BUFFER_DEFAULT_LENGTH_BYTES)
                    ).getPssh(mDrmScheme == DrmScheme.PLAYREADY);
                } finally {
                    mMediaProfiler.stop(ProfilerMetrics.RTW_PARSE_PSSH_FRAGMENT);
                    // Runs in finally, so the store buffer is released whether or not parsing
                    // succeeds; this is safe because its bytes were already copied into data.
                    mContentStore.releaseBuffer(sessionContext.getSessionType(), fragmentByteBuffer);
                }
            }

            @Override
            public void deleteLocalObject() {
                // The acquirer calls this when reading a stored copy throws, so the retry
                // downloads a fresh copy and does not read the broken one again.
                mContentStore.deleteErroredFragment(sessionContext, psshFragmentUrl);
            }

            // Implementation of SaveCallback
            @Override
            public void save(final InputStream objectStream, final int objectSize) throws ContentException {
                // Stores the URL chosen by the session's own selector with the fragment, or null
                // when the session has none; this selector can differ from the contentUrlSelector
                // argument used for downloading.
                final ContentUrlSelector contentUrlSelector = sessionContext.getContentUrlSelector();
                final String currentUrl = contentUrlSelector == null ? null : contentUrlSelector.getCurrentContentUrl().getUrl();
                mContentStore.storeFragment(sessionContext, psshFragmentUrl, objectStream, objectSize, currentUrl);
            }

            @Override
            public String getObjectUrl(@Nonnull final ContentUrl contentUrl) {
                // Resolves the fragment path against the base URL the acquirer passes in, so after
                // a failover to another URL the next attempt downloads from the new host.
                return psshFragmentUrl.getAbsoluteUrl(contentUrl.getUrl());
            }

            @Override
            public Map<String, String> getObjectHeaders() {
                return psshFragmentUrl.getDownloadHeaders();
            }

            @Override
            public ContentException translateException(final Exception exception, @Nullable final DownloadStatistics downloadStatistics) {
                // Fragment exception translation is called with null for its second argument, and
                // statistics are passed through when the acquirer has them.
                return mExceptionUtils.translateExceptionForFragment(exception, null, downloadStatistics);
            }
        };

        mMediaProfiler.start(ProfilerMetrics.RTW_ACQUIRE_PSSH_FRAGMENT);
        try {
            // Configured tries and retry delay, no backoff policy, priority computed with 0L, hex
            // encoding off and forceRefresh off, so a stored copy is used when one exists.
            return mDelegate.acquireObject(
                    contentUrlSelector,
                    sessionContext.getContent(),
                    sessionContext.getSessionType(),
                    mConfig.getNumberOfPsshFragmentDownloadTries(),
                    mConfig.getStreamingRetryDelayBackoff(),
                    null,
                    callbacks,
                    mPrioritizationUtils.computeFragmentPriority(sessionContext.getEffectiveSessionType(), psshFragmentUrl, 0L),
                    PSSH_FRAGMENT_DISABLE_COMPRESSION,
                    false,
                    mConfig.getPsshFragmentDownloadTimeout(),
                    false,
                    requestId,
                    DownloadType.FRAGMENT,
                    sessionContext.getSpecification().getContentType());
        } finally {
            mMediaProfiler.stop(ProfilerMetrics.RTW_ACQUIRE_PSSH_FRAGMENT);
        }
    }

    /**
     * Names of the profiler timers; each start above is matched by a stop in a finally block, so
     * timers are closed even when a step throws.
     */
    private static class ProfilerMetrics {
        private static final String RTW_ACQUIRE_PSSH_FRAGMENT = "rtwAcquirePSSHFragment";
        private static final String RTW_LOAD_PSSH_FRAGMENT_FROM_DISK = "rtwLoadPSSHFragmentFromDisk";
        private static final String RTW_PARSE_PSSH_FRAGMENT = "rtwParsePSSHFragment";
    }
}
