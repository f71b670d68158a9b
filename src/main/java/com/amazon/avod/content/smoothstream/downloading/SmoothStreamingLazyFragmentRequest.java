/*
 * A download request for one fragment whose URL, headers, timeout and quality are resolved on
 * first use and then cached. On that first use it asks the controller for download parameters and
 * the current manifest URL. initialize must run before any getter, because the lazy resolution
 * dereferences the controller. The save callback sends the stream straight to the store's
 * validate-and-store path for DASH manifest URLs. For any other URL it validates the stream
 * through a pooled buffer before storing it. Stats tags come from the adjusted URI's FourCC.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.ExternalFourCCMapper;
import com.amazon.avod.media.VideoStreamType;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * DownloadRequest to download fragments from the SmoothStreaming server. The request resolves the URL of the fragment lazily, and
 * initializes {@link FragmentDownloadParameters} to compute stats tag and priority appropriately.
 */
class SmoothStreamingLazyFragmentRequest implements DownloadRequest {

    private final FragmentValidator mValidator;
    private final SmoothStreamingContentStore mContentStore;
    private final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    private final long mTimeOutInNanos;
    private final SurgingResourcePool<GrowableBuffer> mBufferPool;

    /**
     * These are set by initialize rather than the constructor, and initialize does not clear the
     * cached parameters.
     */
    private FragmentDownloadController mController;
    private DownloadListener mListener;
    private SmoothStreamingURI mUri;
    private ContentSessionContext mContext;
    private DownloadRequestPriority mEnqueuePriority;

    /**
     * Both stay null until the first getter calls initDownloadParams, and are then fixed for this
     * request.
     */
    private ContentUrl mManifestUrl;
    private FragmentDownloadParameters mDownloadParams;
    private int mTryCount;

    SmoothStreamingLazyFragmentRequest(final FragmentValidator validator,
                                       final SmoothStreamingContentStore contentStore,
                                       final SmoothStreamingRequestPrioritizationUtils prioritizationUtils,
                                       final long timeOutInNanos,
                                       final SurgingResourcePool<GrowableBuffer> bufferPool) {
        mValidator = validator;
        mContentStore = contentStore;
        mPrioritizationUtils = prioritizationUtils;
        mTimeOutInNanos = timeOutInNanos;
        mBufferPool = bufferPool;
    }

    public void initialize(final ContentSessionContext context, final SmoothStreamingURI uri,
                                  final int tryNum, final FragmentDownloadController controller,
                                  final DownloadListener listener) {
        mController = controller;
        mListener = listener;
        mContext = context;
        mTryCount = tryNum;
        mUri = uri;
    }

    @Nonnull
    @Override
    public String getUrl() {
        initDownloadParams();
        // The adjusted URI, possibly another bitrate than mUri, is resolved against the cached
        // manifest URL.
        return getAdjustedUri().getAbsoluteUrl(getManifestUrl().getUrl());
    }

    @Nonnull
    @Override
    public Map<String, String> getHeaders() {
        initDownloadParams();
        return getAdjustedUri().getDownloadHeaders();
    }

    @Override
    public long getExpectedDownloadSize() {
        // Resolution still happens lazily, because getAdjustedUri calls initDownloadParams.
        return getAdjustedUri().getDownloadChunkSize();
    }

    @Override
    public long getTimeoutInNanos() {
        initDownloadParams();
        // The constructor's timeout is only passed to the controller; the value used comes from
        // the returned parameters.
        return mDownloadParams.getSlowFragmentTimeoutInNanos();
    }

    @Nonnull
    @Override
    public SaveCallback getSaveCallback() {
        return new SaveCallback() {
            @Override
            public void save(final InputStream stream, final int numBytes) throws ContentException {
                // Storing under the adjusted URI keeps the stored fragment matched to what was
                // actually requested.
                final SmoothStreamingURI uri = getAdjustedUri();
                // The URL is null when malformed and is used only for validation.
                final URL absoluteUrl = URLUtils.nullWhenMalformed(uri.getAbsoluteUrl(getManifestUrl().getUrl()));
                // mManifestUrl is already set here, because getManifestUrl on the line above
                // triggered initialization.
                if (ContentUrl.isDashUrl(mManifestUrl)) {
                    mContentStore.validateAndStoreFragment(mContext, uri, stream, numBytes, mValidator, mManifestUrl.getUrl());
                } else {
                    // Validate the media data before storing it
                    final GrowableBuffer resource = mBufferPool.requestResource();
                    InputStream validatedStream = null;
                    try {
                        validatedStream = mValidator.openValidatedStream(
                                stream, numBytes, mUri.getStream().isAudio(), resource, absoluteUrl);
                        mContentStore.storeFragment(mContext, uri, validatedStream, numBytes, mManifestUrl.getUrl());
                    } finally {
                        mBufferPool.releaseResource(resource);
                        Closeables.closeQuietly(validatedStream);
                    }
                }
            }
        };
    }

    @Nonnull
    @Override
    public DownloadListener getListener() {
        return mListener;
    }

    @Nonnull
    @Override
    public DownloadRequestPriority getPriority() {
        // Recomputed on every call from the current play position, so priority follows playback.
        return mPrioritizationUtils.computeFragmentPriority(mContext.getEffectiveSessionType(), getAdjustedUri(),
                mContext.getState().getPlayPositionInNanos());
    }

    @Nonnull
    @Override
    public DownloadRequestPriority getEnqueuePriority() {
        // An enqueue priority set by the caller wins; otherwise the live priority is used.
        if (mEnqueuePriority != null) {
            return mEnqueuePriority;
        } else {
            return getPriority();
        }
    }

    @Override
    public void setEnqueuePriority(@Nonnull final DownloadRequestPriority enqueuePriority) {
        mEnqueuePriority = Preconditions.checkNotNull(enqueuePriority, "enqueuePriority");
    }

    /**
     * @return the ContentUrl which is being used to download from.
     */
    public ContentUrl getManifestUrl() {
        initDownloadParams();
        return mManifestUrl;
    }

    /**
     * @return the the {@link SmoothStreamingURI} URL of the fragment could potential be different.  This may happen if
     * a lower bitrate is selected from the original request.
     */
    public SmoothStreamingURI getAdjustedUri() {
        initDownloadParams();
        return mDownloadParams.getSmoothStreamingURI();
    }

    /**
     * Being synchronized, the controller is queried only once even with concurrent getters. That
     * single query matters because each call posts a requested-fragment callback on the
     * downloader's side.
     */
    protected synchronized void initDownloadParams() {
        if (mDownloadParams == null) {
            mDownloadParams = mController.getDownloadParameters(mUri, mTryCount, mTimeOutInNanos);
            mManifestUrl = mController.getManifestUrl();
        }
    }

    @Override
    public int getStatsTag() {
        // The tag is based on the adjusted URI's quality level, so a bitrate switch can change it.
        return getStatsTagFromFourCC(getAdjustedUri().getQualityLevel().getFourCC());
    }

    static int getStatsTagFromFourCC(String fourCC) {
        // A null or empty FourCC skips every check and returns the default tag.
        if (!Strings.isNullOrEmpty(fourCC)) {
            AudioStreamType audioStreamType = AudioStreamType.Companion.fromFourCC(fourCC);
            VideoStreamType videoStreamType = ExternalFourCCMapper.INSTANCE.mapVideoCodecToStreamType(fourCC);

            // Audio types are checked before video types.
            if (audioStreamType == AudioStreamType.DDP) {
                return 268439235;
            }

            if (audioStreamType == AudioStreamType.AACH
                || audioStreamType == AudioStreamType.AACHV2
                || audioStreamType == AudioStreamType.AACL) {
                return 268438188;
            }

            if (videoStreamType == VideoStreamType.H264) {
                return 268436068;
            }

            if (videoStreamType == VideoStreamType.H265) {
                return 268436069;
            }
        }

        // Default tag used when the FourCC is empty or matches none of the checked types.
        return 268435456;
    }

    @Override
    public boolean shouldDisableCompression() {
        // Compression is disabled for every fragment request.
        return true;
    }
}
