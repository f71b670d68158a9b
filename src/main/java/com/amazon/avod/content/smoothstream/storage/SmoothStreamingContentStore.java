/*
 * Defines the fragment and stat-file side of a Smooth Streaming content store, on top of the
 * manifest operations it inherits. A store serves sessions. begin opens one for a content and
 * session type, the load, store and availability calls then work on fragments identified by URI
 * and stat files identified by stream index, and end closes it. Most fragment methods take a
 * ContentSessionContext, which the implementations in this package unpack into session type,
 * storage path and content. The delete methods take those values directly.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An interface that specifies the access to the Smooth streaming content fragment data.
 */
public interface SmoothStreamingContentStore extends ManifestContentStore {

    /**
     * Does whatever the content store needs to do to begin a new content session.
     * @throws ContentException if the operation cannot begin.
     */
    void begin(final PlayableContent content, final ContentSessionType type, final ContentManagementEventBus eventBus, @Nullable final ContentSessionContext parentContext) throws ContentException;

    /**
     * Ends the specified session.
     */
    void end(@Nonnull final ContentSessionType sessionType, @Nonnull final PlayableContent content) throws ContentException;

    /**
     * Releases the given fragment buffer back to the store.
     */
    void releaseBuffer(final ContentSessionType sessionType, final ByteBuffer fragmentData);

    /**
     * Neither availability check declares a checked exception, unlike getBestQualityAvailable
     * below, so a caller deals only with the boolean result.
     */
    boolean isFragmentAvailable(@Nonnull final ContentSessionContext context, @Nonnull final SmoothStreamingURI fragmentUri);

    boolean isAnyFragmentAvailable(@Nonnull final ContentSessionContext context, @Nonnull final SmoothStreamingURI fragmentUri);

    SmoothStreamingURI getBestQualityAvailable(@Nonnull final ContentSessionContext context, @Nonnull final SmoothStreamingURI fragmentUri) throws ContentException;

    int getFragmentSize(@Nonnull final ContentSessionContext context, @Nonnull final SmoothStreamingURI fragmentUri);

    /**
     * Loads the contents of the fragment into a ByteBuffer.
     *
     * @return fragment found in content store.
     */
    @Nonnull
    ByteBuffer loadFragment(@Nonnull final ContentSessionContext context, @Nonnull final SmoothStreamingURI fragmentUri) throws ContentException;

    /**
     * Unlike the context-based methods, this takes session type, path, content and encode id as
     * separate arguments, and the quality level as a boxed Integer.
     */
    void deleteFragmentAtQuality(final ContentSessionType sessionType,
            final File sessionPath,
            final PlayableContent content,
            final String encodeId,
            final Integer qualityLevel,
            final SmoothStreamingURI fragmentUri);
        /**
         * Takes a context, while deleteErroredContent below takes the session type, storage path
         * and content separately.
         */
        void deleteErroredFragment(final ContentSessionContext context, final SmoothStreamingURI fragmentUri);

    void deleteErroredContent(ContentSessionType sessionType, File storagePath, PlayableContent content);

    /**
     * Store calls declare ContentException, but WriterScopedContentStore drops the write with only
     * a log line when it is not writable.
     */
    void storeFragment(@Nonnull final ContentSessionContext context,
            @Nonnull final SmoothStreamingURI fragmentUri,
            @Nonnull final InputStream inputStream,
            final int expectedFragmentSize,
            @Nullable final String encodeId) throws ContentException;

    /**
     * The validator is handed to the store together with the stream, so validation and storage
     * happen in one call instead of as separate steps by the caller.
     */
    void validateAndStoreFragment(@Nonnull final ContentSessionContext context,
                                  @Nonnull final SmoothStreamingURI fragmentUri,
                                  @Nonnull final InputStream inputStream,
                                  final int expectedFragmentSize,
                                  @Nonnull final FragmentValidator validator,
                                  @Nullable final String encodeId) throws ContentException;

    /**
     * In LegacyDownloadCompatibleContentStore, releasing a fragment deletes it at every quality
     * level.
     */
    void releaseFragment(@Nonnull final ContentSessionContext context, @Nonnull final SmoothStreamingURI fragmentUri);

    void storeStatFile(@Nonnull final ContentSessionContext context,
            @Nonnull final StreamIndex streamIndex,
            @Nonnull final InputStream inputStream,
            final int expectedFragmentSize) throws ContentException;

    @Nonnull
    ByteBuffer loadStatFile(@Nonnull final ContentSessionContext context, @Nonnull final StreamIndex streamIndex) throws ContentException;

    boolean isStatFileAvailable(@Nonnull final ContentSessionContext context, @Nonnull final StreamIndex streamIndex);
}
