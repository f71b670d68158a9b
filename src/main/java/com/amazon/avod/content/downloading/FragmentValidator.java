/*
 * Checks downloaded MP4 fragments with Mp4FragmentParser according to a validation mode read once
 * from SmoothStreamingPlaybackConfig. openValidatedStream reads the stream into the caller's
 * GrowableBuffer. It validates those bytes using a DirectBuffer borrowed from a private pool, then
 * returns a new stream over the same array. validate checks a ByteBuffer that is already filled.
 * In mode NONE, both methods pass the data through without parsing.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.FragmentValidationMode;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingDirectBufferPool;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FragmentValidator {
    /**
     * Each pooled DirectBuffer is sized at one megabyte as measured by DataUnit; the pool starts
     * with zero buffers and allocates them as requests come in.
     */
    private static final int INITIAL_BUFFER_SIZE_BYTES = (int) DataUnit.MEGABYTES.toBytes(1.0F);
    private static final int BUFFER_POOL_INITIAL_CAPACITY = 0;
    private final FragmentValidationMode mFragmentValidationMode;
    private final Mp4FragmentParser mMp4FragmentParser;
    private final SurgingResourcePool<DirectBuffer> mFragmentValidationBufferPool;

    public FragmentValidator(@Nonnull final Mp4FragmentParser mp4FragmentParser,
                             @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig) {
        // The mode is fixed for this validator's lifetime, so later config changes are not seen.
        mFragmentValidationMode = smoothStreamingPlaybackConfig.getDownloadValidationMode();
        mMp4FragmentParser = mp4FragmentParser;
        mFragmentValidationBufferPool = new SurgingDirectBufferPool(BUFFER_POOL_INITIAL_CAPACITY, INITIAL_BUFFER_SIZE_BYTES);
    }

    public InputStream openValidatedStream(@Nonnull final InputStream inputStream, final int contentLength,
                                           final boolean contiguityEnsured, @Nonnull final GrowableBuffer growableBuffer,
                                           @Nullable final URL fragmentUrl) throws ContentException {

        DLog.devf("validating fragment with mode %s", mFragmentValidationMode.name());
        // NONE returns the original stream unread, borrows no pool buffer, and ignores
        // contentLength and the growable buffer.
        if (mFragmentValidationMode == FragmentValidationMode.NONE) {
            return inputStream;
        }

        final DirectBuffer directBuffer = mFragmentValidationBufferPool.requestResource();

        try {
            growableBuffer.ensureCapacity(contentLength);
            final byte[] inputBuffer = growableBuffer.getBuffer();
            // Guava's readFully throws EOFException if the stream ends before contentLength bytes,
            // which the catch below turns into a ContentException.
            ByteStreams.readFully(inputStream, inputBuffer, 0, contentLength);

            // Only HEADER_ONLY asks the parser for a header-only check; every other non-NONE mode
            // passes false.
            final boolean isHeaderOnly = (mFragmentValidationMode == FragmentValidationMode.HEADER_ONLY);
            final boolean isValid = mMp4FragmentParser.validate(inputBuffer,
                                                                0,
                                                                contentLength,
                                                                isHeaderOnly,
                                                                contiguityEnsured,
                                                                directBuffer);
            if (!isValid) {
                throw new ContentException(ContentException.ContentError.CDN_ERROR, "fragment failed validation!", null, fragmentUrl);
            }

            // The limit keeps the returned stream to the contentLength bytes just read, whatever
            // the length of the array from getBuffer.
            return ByteStreams.limit(new ByteArrayInputStream(inputBuffer), contentLength);
        } catch (final Exception e) {
            DLog.warnf("Fragment validation failed with: %s", e);
            throw new ContentException(ContentException.ContentError.CDN_ERROR, "fragment validation threw unexpected exception!", e, fragmentUrl);
        } finally {
            // Returns the borrowed DirectBuffer on success and on failure alike.
            mFragmentValidationBufferPool.releaseResource(directBuffer);
        }
    }

    /**
     * Returns true without parsing in NONE mode; otherwise the parser's result decides, and the
     * header-only flag plays no part here.
     */
    public boolean validate(@Nonnull final ByteBuffer byteBuffer, final boolean isLive) throws ContentException {
        DLog.devf("validating fragment with mode %s", mFragmentValidationMode.name());
        return mFragmentValidationMode == FragmentValidationMode.NONE
                                                    || mMp4FragmentParser.validate(byteBuffer, isLive);
    }
}
