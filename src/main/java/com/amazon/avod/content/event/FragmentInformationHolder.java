package com.amazon.avod.content.event;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fragment information holder. Extracts information about a fragment from its {@link SmoothStreamingURI}
 * and exposes the extracted data in a storage class.
 */
public class FragmentInformationHolder {
    /**
     * Marks a bitrate, chunk count, width or height that could not be read. Check for it before
     * using these values as counts or sizes; getDownloadPercentage, for one, divides by the chunk
     * count.
     */
    private static final int UNAVAILABLE = -1;

    /**
     * Returns a summary of the data in this fragment.
     */
    @Override
    public String toString() {
        // Returns the URI's own string captured at extraction, not a summary built from these
        // fields.
        return mToStringMessage;
    }

    /**
     * sSURI is required. With a null contentUrl the absolute URL is null, and with null
     * downloadStatistics the headers are null.
     */
    @Nonnull
    public static FragmentInformationHolder extractFragmentData(@Nonnull final SmoothStreamingURI sSURI, @Nullable final ContentUrl contentUrl, @Nullable final DownloadStatistics downloadStatistics) {
        Preconditions.checkNotNull(sSURI, "sSURI");

        final String absoluteUrl = (contentUrl != null)? sSURI.getAbsoluteUrl(contentUrl.getUrl()) : null;
        // A fragment with no quality level gets UNAVAILABLE as its bitrate.
        final int bitRate = sSURI.getQualityLevel() != null ? sSURI.getQualityLevel().getBitrate() : UNAVAILABLE;
        final int numChunks = sSURI.getStream() != null ? sSURI.getStream().getNumChunks() : UNAVAILABLE;
        int width = UNAVAILABLE;
        int height = UNAVAILABLE;
        // Only video fragments with a quality level get a size; audio keeps -1 for both. The cast
        // relies on a video URI's quality level being a VideoQualityLevel, otherwise it throws
        // ClassCastException.
        if (sSURI.getQualityLevel() != null && sSURI.isVideo()) {
            final VideoQualityLevel qualityLevel = (VideoQualityLevel) sSURI.getQualityLevel();
            width = qualityLevel.getMaxWidth();
            height = qualityLevel.getMaxHeight();
        }

        // Arguments must follow the constructor's parameter order. Neighbours such as isVideo and
        // isAudio, or width and height, share a type, so a swap still compiles.
        return new FragmentInformationHolder(
                contentUrl,
                sSURI.getDownloadChunkSize(),
                absoluteUrl,
                sSURI.isInitFragment(),
                sSURI.getChunkIndex(),
                sSURI.isVideo(),
                sSURI.isAudio(),
                sSURI.getDurationInNanos(),
                sSURI.isLastInStream(),
                sSURI.getPresentationTimeInNanos(),
                numChunks,
                bitRate,
                sSURI.toString(),
                sSURI.getFragmentType(),
                sSURI.getStream().getType(),
                downloadStatistics != null? downloadStatistics.getUnformattedHeaders() : null,
                width,
                height,
                sSURI.getStream().getDisplayAspectRatio()
        );
    }

    /**
     * The content URL that handled this download.
     */
    private final ContentUrl mContentUrl;
    private final long mDownloadChunkSize;
    /**
     * Absolute url of the fragment being downloaded, may be null
     */
    private final String mAbsoluteUrl;
    /**
     * Whether the fragment is an init fragment or not.
     */
    private final boolean mIsInitFragment;
    /**
     * The chunk index of the fragment.
     */
    private final int mChunkIndex;
    private final boolean mIsVideo;
    private final boolean mIsAudio;
    /**
     * The duration of the current chunk.
     */
    private final long mDurationInNanos;
    /**
     * If this is the last chunk of the stream.
     */
    private final boolean mLastInStream;
    /**
     * Presentation time of a fragment.
     */
    private final long mPresentationTimeInNanos;
    /**
     * The total number of fragments for the stream of this fragment.
     */
    private final int mNumChunks;
    /**
     * The BPS bitrate of the media quality level
     */
    private final int mBitrate;
    /**
     * The string this class prints in toString()
     */
    private final String mToStringMessage;
    /**
     * The type of this fragment.
     */
    private final FragmentType mFragmentType;
    /**
     * The type of the stream of this fragment
     */
    private final StreamType mStreamType;
    /**
     * The http headers for download request. Can be null.
     */
    @Nullable
    private final Map<String, List<String>> mUnformattedHeaders;
    /**
     * The width of the quality level described by this URI.
     */
    private final int mWidth;
    /**
     * The height of the quality level described by this URI.
     */
    private final int mHeight;

    /**
     * Read from the stream rather than the quality level. It has no unavailable marker.
     */
    private final double mDisplayAspectRatio;

    /**
     * The default constructor. Consider using {@link #extractFragmentData(SmoothStreamingURI, ContentUrl, DownloadStatistics)}
     */
    FragmentInformationHolder(final ContentUrl contentUrl,
                              final long downloadChunkSize,
                              final String absoluteUrl,
                              final boolean isInitFragment,
                              final int chunkIndex,
                              final boolean isVideo,
                              final boolean isAudio,
                              final long durationInNanos,
                              final boolean lastInStream,
                              final long presentationTimeInNanos,
                              final int numChunks,
                              final int bitrate,
                              final String toStringMessage,
                              @Nonnull final FragmentType fragmentType,
                              @Nonnull final StreamType streamType,
                              @Nullable final Map<String, List<String>> headers,
                              final int width,
                              final int height,
                              final double displayAspectRatio) {
        // Package-private, so other code builds holders through extractFragmentData. Only the
        // fragment type and stream type are checked. The URL, absolute URL and headers may be
        // null, and -1 values pass through unchanged.
        mContentUrl = contentUrl;
        mDownloadChunkSize = downloadChunkSize;
        mAbsoluteUrl = absoluteUrl;
        mIsInitFragment = isInitFragment;
        mChunkIndex = chunkIndex;
        mIsVideo = isVideo;
        mIsAudio = isAudio;
        mDurationInNanos = durationInNanos;
        mLastInStream = lastInStream;
        mPresentationTimeInNanos = presentationTimeInNanos;
        mNumChunks = numChunks;
        mBitrate = bitrate;
        mToStringMessage = toStringMessage;
        // These checks back the non-null promise of getFragmentType and getStreamType.
        mFragmentType = Preconditions.checkNotNull(fragmentType, "fragmentType");
        mStreamType = Preconditions.checkNotNull(streamType, "streamType");
        mUnformattedHeaders = headers;
        mWidth = width;
        mHeight = height;
        mDisplayAspectRatio = displayAspectRatio;
    }

    /**
     * @return The content URL that handled this download, may be null.
     */
    @Nullable
    public ContentUrl getContentUrl() {
        return mContentUrl;
    }

    /**
     * @return The download chunk size of the fragment.
     */
    public long getDownloadChunkSize() {
        return mDownloadChunkSize;
    }

    /**
     * @return The http headers for download request. Can be null.
     */
    @Nullable
    public Map<String, List<String>> getUnformattedDownloadHeaders() {
        return mUnformattedHeaders;
    }

    /**
     * @return Absolute url of the fragment being downloaded. Can be null
     */
    @Nullable
    public String getAbsoluteUrl() {
        return mAbsoluteUrl;
    }

    /**
     * @return Whether the fragment is an init fragment or not.
     */
    public boolean isInitFragment() {
        return mIsInitFragment;
    }

    /**
     * @return The chunk index of the fragment.
     */
    public int getChunkIndex() {
        return mChunkIndex;
    }

    /**
     * @return True if this downloaded data is meant for video, false otherwise.
     */
    public boolean isVideo() {
        return mIsVideo;
    }

    /**
     * @return True if this downloaded data is meant for audio, false otherwise.
     */
    public boolean isAudio() {
        return mIsAudio;
    }

    /**
     * @return The duration of the current chunk.
     */
    public long getDurationInNanos() {
        return mDurationInNanos;
    }

    /**
     * @return If this is the last chunk of the stream.
     */
    public boolean isLastInStream() {
        return mLastInStream;
    }

    /**
     * @return Presentation time of a fragment.
     */
    public long getPresentationTimeInNanos() {
        return mPresentationTimeInNanos;
    }

    /**
     * @return The total number of fragments for the stream of this fragment.
     */
    public int getNumChunks() {
        return mNumChunks;
    }

    /**
     * @return The bps bitrate
     */
    public int getBitrate() {
        return mBitrate;
    }

    /**
     * @return The type of this fragment.
     */
    @Nonnull
    public FragmentType getFragmentType() {
        return mFragmentType;
    }

    /**
     * @return The type of the stream of this fragment
     */
    @Nonnull
    public StreamType getStreamType() {
        return mStreamType;
    }

    /**
     * @return The width of the quality level described by this URI.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @return The height of the quality level described by this URI.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * @return The display aspect ratio of the stream described by this URI.
     */
    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

}
