package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.util.DLog;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Identifies a single chunk of a stream, optionally at a given quality level.
 */
public class SmoothStreamingURI {
    // TYPE_INIT fragment possess a chunk index = -1
    public static final int INIT_FRAGMENT_CHUNK_INDEX = -1;

    /**
     * These values are filled on the first call and then kept. Later changes to the stream's
     * timing for this chunk are not seen by this URI.
     */
    private Long mCachedPresentationTimeNanos = null;
    private Long mCachedDurationNanos = null;
    private Long mCachedPresentationTimeOffsetNanos = null;
    /**
     * Holds the last URL that was resolved successfully; it is returned again when resolution
     * throws.
     */
    private String mAbsoluteUrl = null;
    private final StreamIndex mStream;
    private final int mChunkIndex;
    // For PSSH/INIT fragments, chunkIndex is -1. relatedChunkIndex indicates the true chunk index
    // associated with PSSH/INIT fragment.
    private final int mRelatedChunkIndex;
    private final boolean mIsPsshFragment;
    private final FragmentType mFragmentType;

    /**
     * The QualityLevel may be null when no quality level is given.
     */
    @Nullable
    private final QualityLevel mQuality;

    public SmoothStreamingURI(final StreamIndex stream, @Nullable final QualityLevel quality, final int chunkIndex,
            final int relatedChunkIndex, final boolean isPsshFragment, final FragmentType fragmentType) {
        mStream = stream;
        mChunkIndex = chunkIndex;
        mRelatedChunkIndex = relatedChunkIndex;
        mIsPsshFragment = isPsshFragment;
        mFragmentType = fragmentType;

        // For media chunks, the stream picks this chunk's quality level from the requested one.
        // Init fragments and a null quality keep the value as given.
        if (chunkIndex != INIT_FRAGMENT_CHUNK_INDEX && quality != null) {
            mQuality = stream.getQualityLevel(chunkIndex, quality);
        } else {
            mQuality = quality;
        }
    }

    public SmoothStreamingURI(final StreamIndex stream, final QualityLevel quality, final int chunkIndex,
            final boolean isPsshFragment, final FragmentType fragmentType) {
        // The related chunk index defaults to the chunk index itself.
        this(stream, quality, chunkIndex, chunkIndex, isPsshFragment, fragmentType);
    }

    public SmoothStreamingURI(final StreamIndex stream, final QualityLevel quality, final int chunkIndex,
            final boolean isPsshFragment) {
        this(stream, quality, chunkIndex, chunkIndex, isPsshFragment, FragmentType.DEFAULT);
    }

    public SmoothStreamingURI(final StreamIndex stream, final QualityLevel quality, final int chunkIndex,
            final int relatedChunkIndex, final boolean isPsshFragment) {
        this(stream, quality, chunkIndex, relatedChunkIndex, isPsshFragment, FragmentType.DEFAULT);
    }

    public SmoothStreamingURI(final StreamIndex stream, final QualityLevel quality, final int chunkIndex) {
        this(stream, quality, chunkIndex, /* isPsshFragment */ false);
    }

    public SmoothStreamingURI(final StreamIndex stream, final QualityLevel quality, final int chunkIndex,
            final int relatedChunkIndex) {
        this(stream, quality, chunkIndex, relatedChunkIndex, /* isPsshFragment */ false, FragmentType.DEFAULT);
    }

    /**
     * Creates a URI without a quality level.
     */
    public SmoothStreamingURI(final StreamIndex stream, final int chunkIndex, final boolean isPsshFragment) {
        this(stream, /* quality */ null, chunkIndex, isPsshFragment);
    }

    public SmoothStreamingURI(final StreamIndex stream, final int chunkIndex) {
        this(stream, chunkIndex, /* isPsshFragment */ false);
    }

    public long getPresentationTimeInNanos() {
        // Init fragments have no timeline position, so their time, offset and duration are all 0.
        if (isInitFragment()) {
            return 0;
        }
        if (mCachedPresentationTimeNanos == null) {
            mCachedPresentationTimeNanos = mStream.getChunkTimeInNanos(getChunkIndex());
        }

        return mCachedPresentationTimeNanos;
    }

    public long getPresentationTimeOffsetInNanos() {
        if (isInitFragment()) {
            return 0;
        }
        if (mCachedPresentationTimeOffsetNanos == null) {
            mCachedPresentationTimeOffsetNanos = mStream.getChunkTimeOffsetInNanos(getChunkIndex());
        }

        return mCachedPresentationTimeOffsetNanos;
    }

    public SmoothStreamingURI getNextURI() {
        // Returns null once the last playable chunk is reached.
        if (isLastInStream()) {
            return null;
        } else {
            // The next URI is always a plain media chunk, with the PSSH flag false and fragment
            // type DEFAULT, whatever this one had. Its quality is re-resolved for the new chunk by
            // the constructor.
            return new SmoothStreamingURI(getStream(), getQualityLevel(), getChunkIndex() + 1);
        }
    }

    /**
     * Returns Init uri for for a given mChunkIndex
     * @return the init fragment URI related to this chunk
     */
    public SmoothStreamingURI getInitFragmentUri() {
        // The current chunk index becomes the related index, so the init URL is resolved for this
        // chunk. For example, chunk 12 gives chunk index -1 and related index 12.
        return new SmoothStreamingURI(getStream(), getQualityLevel(), INIT_FRAGMENT_CHUNK_INDEX, getChunkIndex());
    }


    public boolean isLastInStream() {
        return getStream().isLastPlayableChunk(getChunkIndex());
    }

    /**
     * Returns the URI pointing to the same chunk as this one, but using the given quality level.
     *
     * @param quality A quality level of a stream that belongs to the same manifest as this URI.
     *                <strong>Must not</strong> be a different URI Stream index.
     */
    public SmoothStreamingURI getSmoothStreamingUriForQuality(final QualityLevel quality) {
        return new SmoothStreamingURI(getStream(), quality, getChunkIndex());
    }

    /**
     * @return the chunk's duration in nanoseconds.
     */
    public long getDurationInNanos() {
        if (isInitFragment()) {
            return 0;
        }
        if (mCachedDurationNanos == null) {
            mCachedDurationNanos = mStream.getChunkDurationInNanos(getChunkIndex());
        }

        return mCachedDurationNanos;
    }

    public boolean isAudio() {
        return mStream.isAudio();
    }

    public boolean isVideo() {
        return mStream.isVideo();
    }

    public StreamIndex getStream() {
        return mStream;
    }

    @Nullable
    public QualityLevel getQualityLevel() {
        return mQuality;
    }

    public int getChunkIndex() {
        return mChunkIndex;
    }

    /**
     * Returns true if this is an Init chunk.
     */
    public boolean isInitFragment() {
        return mChunkIndex == INIT_FRAGMENT_CHUNK_INDEX;
    }

    /**
     * Gets the absolute URL to the fragment, based off a template and a base URL.
     */
    @Nullable
    public String getAbsoluteUrl(@Nullable final String baseUrl) {
        // With no quality level there is no URL, and the cached value is not returned.
        if (mQuality == null) {
            return null;
        }

        try {
            if (isInitFragment()) {
                // Init fragments are resolved using the related chunk index.
                mAbsoluteUrl = mStream.getInitUrl(baseUrl, mQuality, mRelatedChunkIndex);
            } else {
                mAbsoluteUrl = mStream.getUrl(baseUrl, mQuality, mChunkIndex);
            }
        } catch (final IndexOutOfBoundsException ex) {
            // On IndexOutOfBoundsException, the previously resolved URL is returned, or null if
            // none was ever resolved.
            DLog.exceptionf(ex, "Got IOO while retreiving absolute url. falling back to cached url");
        }
        return mAbsoluteUrl;
    }

    @Nonnull
    public Map<String, String> getDownloadHeaders() {
        if (mQuality == null) {
            // A new, mutable, empty map is returned on each call.
            return Maps.newHashMap();
        }

        if (isInitFragment()) {
            return mStream.getInitHeaders(mQuality);
        } else {
            return mStream.getHeaders(mQuality, mChunkIndex);
        }
    }

    // NOTE: this method always uses mChunkIndex rather than mRelatedChunkIndex.
    public long getDownloadChunkSize() {
        // mQuality is passed through even when it is null.
        if (isInitFragment()) {
            return mStream.getExpectedInitChunkSizeInBytes(mQuality);
        } else {
            return mStream.getExpectedChunkSizeInBytes(mQuality, mChunkIndex);
        }
    }

    /**
     * @return the type of fragment associated with the uri.
     */
    public FragmentType getFragmentType() {
        return this.mFragmentType;
    }

    @Override
    public String toString() {
        return String.format("(%s - %s - %s)", mStream, mQuality, isInitFragment() ? "INIT" : mChunkIndex);
    }


    @Override
    public boolean equals(final Object otherObject) {

        if (this == otherObject) {
            return true;
        }
        if (otherObject == null) {
            return false;
        }
        if (getClass() != otherObject.getClass()) {
            return false;
        }

        SmoothStreamingURI otherUri = (SmoothStreamingURI)otherObject;

        // The related chunk index, PSSH flag and fragment type are not compared. Init URIs for
        // different chunks with the same stream and quality are therefore equal. hashCode uses the
        // same fields, which keeps the two consistent.
        if (otherUri.getChunkIndex() != this.getChunkIndex()) {
            return false;
        }
        if (otherUri.mStream.getIndex() != mStream.getIndex()) {
            return false;
        }
        if (otherUri.getBitrate() != this.getBitrate()) {
            return false;
        }
        if (mQuality != null) {
            if (!mQuality.equals(otherUri.mQuality)) {
                return false;
            }
        } else if (mQuality != otherUri.mQuality) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = result * prime + getChunkIndex();
        result = result * prime + mStream.getIndex();
        result = result * prime + getBitrate();
        if (mQuality != null) {
            result = result * prime + mQuality.hashCode();
        }
        return result;
    }

    private int getBitrate() {
        // A null quality counts as bitrate 0 in equals and hashCode.
        return (mQuality == null) ? 0 : mQuality.getBitrate();
    }

    public boolean isPsshFragment() {
        return mIsPsshFragment;
    }

    /**
     * Proxy to the
     * {@link com.amazon.avod.content.smoothstream.manifest.StreamIndex#isOutOfWindow(int)}}
     *
     * @return whether the chunk represented by this URI is outside of stream index live window
     */
    public boolean isExpired() {
        // Uses mChunkIndex, so an init URI checks index -1.
        return mStream.isOutOfWindow(mChunkIndex);
    }
}
