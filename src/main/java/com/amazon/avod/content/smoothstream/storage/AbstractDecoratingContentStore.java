package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fileio.DiskUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Content store that forwards every call to the delegate chosen for the session type.
 */
abstract class AbstractDecoratingContentStore implements SmoothStreamingContentStore {

    /**
     * Invoked when a new content session begins
     * 
     * @param content
     *            parent container
     * @param sessionType
     *            the session type
     * @param eventBus
     *            the event bus we could post events to during content operations
     * @param sessionContext
     *            describes the session type in more detail: i.e. the bundled offline playback type and number of bundle assets
     * @throws ContentException
     *             throws this exception if there is a problem with the content store
     */
    @Override
    public void begin(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final ContentManagementEventBus eventBus,
            @Nullable final ContentSessionContext sessionContext)
            throws ContentException {

        // Routing uses the sessionType argument, not sessionContext, so a null sessionContext does
        // not affect which delegate is chosen; it is passed through as is.
        getDelegate(sessionType).begin(content, sessionType, eventBus, sessionContext);
    }

    /**
     * Invoked when a new content session ends
     * 
     * @param sessionType
     *            the session type
     * @param content
     *            parent container.
     * @throws ContentException
     *             throws this exception if there is a problem writing to the content store
     */
    @Override
    public void end(@Nonnull final ContentSessionType sessionType, @Nonnull final PlayableContent content)
            throws ContentException {

        // end reaches the delegate that received begin only as long as getDelegate keeps mapping
        // the same session type to the same store.
        getDelegate(sessionType).end(sessionType, content);
    }

    /**
     * Checks whether a manifest is available locally.
     * 
     * @param sessionType
     *            the session type
     * @param cacheLocation
     *            the content cache location
     * @param content
     *            parent container
     * @param path
     *            The path to the manifest.
     * @return true if the Manifest is available, false otherwise.
     */
    @Override
    public boolean isManifestAvailable(final ContentSessionType sessionType, final File cacheLocation, final PlayableContent content,
            final String path) {

        // The delegate is looked up on every call and nothing is cached here, so a change in what
        // getDelegate returns takes effect on the next call.
        return getDelegate(sessionType).isManifestAvailable(sessionType, cacheLocation, content, path);
    }

    /**
     * Reads the specified manifest from local storage into a {@link ByteBuffer}.
     * 
     * @param sessionType
     *            the session type
     * @param cacheLocation
     *            the content cache location
     * @param content
     *            parent container
     * @param path
     *            The path to the manifest.
     * @return The loaded manifest data.
     * @throws ContentException
     *             Underlying storage mechanisms differ for various session types.
     */
    @Override
    @Nonnull
    public ByteBuffer loadManifest(@Nonnull final ContentSessionType sessionType, @Nullable final File cacheLocation,
            @Nonnull final PlayableContent content, @Nonnull final String path) throws ContentException {

        // Exceptions from the delegate, including ContentException, propagate unchanged. This
        // class adds no handling or fallback of its own.
        return getDelegate(sessionType).loadManifest(sessionType, cacheLocation, content, path);
    }

    /**
     * Stores the given manifest.
     * 
     * @param sessionType
     *            the session type
     * @param cacheLocation
     *            the content cache location
     * @param content
     *            parent container.
     * @param path
     *            The path to the manifest.
     * @param inputStream
     *            InputStream from which to read the data for the Manifest.
     * @param length
     *            Length of the Manifest in bytes.
     * @throws ContentException
     *             Underlying storage mechanisms differ for various session types.
     */
    @Override
    public void storeManifest(@Nonnull final ContentSessionType sessionType,
            @Nullable final File cacheLocation, @Nonnull final PlayableContent content,
            @Nonnull final String path, @Nonnull final InputStream inputStream, final int length)
            throws ContentException {

        // This class neither reads nor closes inputStream; it and length go to the delegate
        // exactly as received.
        getDelegate(sessionType).storeManifest(sessionType, cacheLocation, content, path, inputStream, length);
    }

    /**
     * Returns true if a fragment is available in our local store; otherwise false.
     * 
     * @param sessionContext
     *            the session context
     * @param fragmentId
     *            the fragment identifier
     * @return true if a fragment is available and false otherwise
     */
    @Override
    public boolean isFragmentAvailable(@Nonnull final ContentSessionContext sessionContext, @Nonnull final SmoothStreamingURI fragmentId) {

        // From here on, routing uses sessionContext.getSessionType(), so a null sessionContext
        // throws NullPointerException before any delegate is reached.
        return getDelegate(sessionContext.getSessionType()).isFragmentAvailable(sessionContext, fragmentId);
    }

    /**
     * Returns true if a fragment is available in our local store; otherwise false.
     * 
     * @param sessionContext
     *            the session context
     * @param fragmentId
     *            the fragment identifier Note: The quality level is ignored.
     * @return whether or not the fragment is available
     */
    @Override
    public boolean isAnyFragmentAvailable(
            @Nonnull final ContentSessionContext sessionContext,
            @Nonnull final SmoothStreamingURI fragmentId) {

        // Routing matches isFragmentAvailable, so both availability answers for one context come
        // from the same delegate.
        return getDelegate(sessionContext.getSessionType()).isAnyFragmentAvailable(sessionContext, fragmentId);
    }

    /**
     * Returns the best possible available quality for a fragment ID. The quality level is ignored when searching for the best possible alternative.
     * 
     * @param sessionContext
     *            the session context
     * @param fragmentId
     *            Specifies the fragment we want to find the best alternative for.
     * @return The best possible alternative; or null if none was found.
     * @throws ContentException
     *             Throws this exception if there is a problem with the content store.
     */
    @Nullable
    @Override
    public SmoothStreamingURI getBestQualityAvailable(
            @Nonnull final ContentSessionContext sessionContext,
            @Nonnull final SmoothStreamingURI fragmentId) throws ContentException {

        // A null result comes straight from the delegate and means no alternative was found; it is
        // not replaced here.
        return getDelegate(sessionContext.getSessionType()).getBestQualityAvailable(sessionContext, fragmentId);
    }

    /**
     * Returns the size of the fragment.
     * 
     * @param sessionContext
     *            the session context
     * @param fragmentId
     *            Specifies the fragment we are interested in.
     * @return The size of the fragment.
     */
    @Override
    public int getFragmentSize(@Nonnull final ContentSessionContext sessionContext, @Nonnull final SmoothStreamingURI fragmentId) {
        // No size is computed or checked here; the value is whatever the chosen delegate reports.
        return getDelegate(sessionContext.getSessionType()).getFragmentSize(sessionContext, fragmentId);
    }

    /**
     * Loads a requested fragment from the store.
     * 
     * @param sessionContext
     *            the session context
     * @param fragmentId
     *            Specifies the fragment to be loaded.
     * @return The loaded fragment.
     * @throws com.amazon.avod.content.ContentException
     *             in case the fragment could not be loaded due to the underlying exception.
     */
    @Override
    public ByteBuffer loadFragment(
            @Nonnull final ContentSessionContext sessionContext,
            @Nonnull final SmoothStreamingURI fragmentId) throws ContentException {

        // Release the returned buffer through releaseBuffer with the same session type, so it
        // reaches the delegate that produced it.
        return getDelegate(sessionContext.getSessionType()).loadFragment(sessionContext, fragmentId);
    }

    /**
     * Stores the given fragment.
     * 
     * @param sessionContext
     *            The playback context
     * @param fragmentId
     *            Specifies the fragment.
     * @param inputStream
     *            InputStream providing the fragment's data.
     * @param streamLength
     *            Length of the stream/fragment.
     * @param tag
     *            An optional tag that classifies the specific entry
     * @throws com.amazon.avod.content.ContentException
     *             in case the fragment could not be stored due to the underlying exception.
     */
    @Override
    public void storeFragment(
            @Nonnull final ContentSessionContext sessionContext,
            @Nonnull final SmoothStreamingURI fragmentId,
            @Nonnull final InputStream inputStream,
            final int streamLength,
            @Nullable final String tag)
            throws ContentException {

        // The optional tag and streamLength are forwarded without checks, so any length validation
        // belongs to the delegate.
        getDelegate(sessionContext.getSessionType()).storeFragment(sessionContext, fragmentId, inputStream, streamLength, tag);
    }

    /**
     * Validates the given fragment and stores it if it is valid.
     * 
     * @param sessionContext
     *            the session context
     * @param fragmentId
     *            Specifies the fragment.
     * @param inputStream
     *            InputStream providing the fragment's data.
     * @param length
     *            Length of the fragment/value.
     * @param fragmentValidator
     *            The validator to use to validate the fragment will be stored
     * @param tag
     *            An optional tag that classifies the specific entry
     * @throws com.amazon.avod.content.ContentException
     *             in case the fragment could not be stored due to the underlying exception.
     */
    @Override
    public void validateAndStoreFragment(@Nonnull final ContentSessionContext sessionContext,
            @Nonnull final SmoothStreamingURI fragmentId,
            @Nonnull final InputStream inputStream,
            final int length,
            @Nonnull final FragmentValidator fragmentValidator,
            @Nullable final String tag)
            throws ContentException {

        // Nothing is validated at this level; the delegate applies fragmentValidator and decides
        // whether to store.
        getDelegate(sessionContext.getSessionType()).validateAndStoreFragment(sessionContext, fragmentId, inputStream, length, fragmentValidator, tag);
    }

    /**
     * Called when a fragment is no longer needed.
     * 
     * @param sessionContext
     *            the session context
     * @param fragmentId
     *            Specifies the fragment that's no longer needed.
     */
    @Override
    public void releaseFragment(@Nonnull final ContentSessionContext sessionContext, @Nullable final SmoothStreamingURI fragmentId) {

        // fragmentId may be null. Routing depends only on the context, so the delegate must handle
        // a null id.
        getDelegate(sessionContext.getSessionType()).releaseFragment(sessionContext, fragmentId);
    }

    /**
     * Called when a fragment is corrupted
     * 
     * @param sessionContext
     *            the session context
     * @param fragmentId
     *            Specifies the fragment that's corrupted.
     */
    @Override
    public void deleteErroredFragment(@Nonnull final ContentSessionContext sessionContext, @Nullable final SmoothStreamingURI fragmentId) {

        // As with releaseFragment, a null fragmentId is forwarded and has no effect on which
        // delegate is chosen.
        getDelegate(sessionContext.getSessionType()).deleteErroredFragment(sessionContext, fragmentId);
    }

    /**
     * Loads the {@link ByteBuffer} representing the stat file of the given stream.
     * 
     * @param sessionContext
     *            the session context
     * @param statFile
     *            the stat file
     * @return the statfile
     * @throws ContentException
     *             thrown if there is a problem with the content
     */
    @Nonnull
    @Override
    public ByteBuffer loadStatFile(@Nonnull final ContentSessionContext sessionContext, @Nonnull final StreamIndex statFile) throws ContentException {
        // Stat file calls follow the same context-based routing as fragments, so a stat file is
        // read from the store that wrote it.
        return getDelegate(sessionContext.getSessionType()).loadStatFile(sessionContext, statFile);
    }

    /**
     * Check if the stat file of the given stream exists.
     * 
     * @param sessionContext
     *            the session context
     * @param statFile
     *            the stat file
     * @return A boolean on whether the stat file exists.
     */
    @Override
    public boolean isStatFileAvailable(@Nonnull final ContentSessionContext sessionContext, @Nonnull final StreamIndex statFile) {

        // This answers only for the delegate selected by the context's session type, not for other
        // stores.
        return getDelegate(sessionContext.getSessionType()).isStatFileAvailable(sessionContext, statFile);
    }

    /**
     * Stores a stat file from an {@link InputStream}.
     * 
     * @param sessionContext
     *            the session context
     * @param statFile
     *            The stat file to store.
     * @param inputStream
     *            The {@link InputStream} in which to read the data from.
     * @param size
     *            The size of the data to read from the {@link InputStream}.
     * @throws com.amazon.avod.content.ContentException
     *             in case the stat file could not be stored due to the underlying exception.
     */
    @Override
    public void storeStatFile(
            @Nonnull final ContentSessionContext sessionContext,
            @Nonnull final StreamIndex statFile,
            @Nonnull final InputStream inputStream,
            final int size) throws ContentException {

        // size is forwarded without checks against the actual stream length.
        getDelegate(sessionContext.getSessionType()).storeStatFile(sessionContext, statFile, inputStream, size);
    }

    /**
     * Deletes all content data.
     * 
     * @param sessionType
     *            the session type
     * @param cacheLocation
     *            location of the content cache
     */
    @Override
    public void deleteAllContent(@Nonnull final ContentSessionType sessionType, @Nonnull final File cacheLocation) {

        // Here cacheLocation is non-null, unlike the release methods. It is passed on unchanged.
        getDelegate(sessionType).deleteAllContent(sessionType, cacheLocation);
    }

    /**
     * Deletes all content data for a PlayableContent parent.
     * 
     * @param sessionType
     *            the session type
     * @param cacheLocation
     *            location of the content cache
     * @param content
     *            parent container to delete.
     */
    @Override
    public void releaseContent(@Nonnull final ContentSessionType sessionType, @Nullable final File cacheLocation, @Nonnull final PlayableContent content) {

        // This forwards to the delegate's overload without a listener rather than to the listener
        // variant, so each delegate defines the behaviour when no progress is reported.
        getDelegate(sessionType).releaseContent(sessionType, cacheLocation, content);

    }

    /**
     * Deletes all content data for a PlayableContent parent and reports progress on deletion to the given listener.
     * 
     * @param sessionType
     *            the session type
     * @param cacheLocation
     *            location of the content cache
     * @param content
     *            parent container to delete.
     * @param listener
     *            Listener for file deletion progress
     */
    @Override
    public void releaseContent(@Nonnull final ContentSessionType sessionType,
            @Nullable final File cacheLocation, @Nonnull final PlayableContent content,
            @Nonnull final Optional<DiskUtils.DeletionProgressListener> listener) {

        // The listener is a Guava Optional and must not be null; pass Optional.absent() when no
        // progress reports are wanted.
        getDelegate(sessionType).releaseContent(sessionType, cacheLocation, content, listener);
    }

    /**
     * Deletes all content data for a PlayableContent parent that have errored out.
     * 
     * @param sessionType
     *            the session type
     * @param cacheLocation
     *            location of the content cache
     * @param content
     *            parent container to delete.
     */
    @Override
    public void deleteErroredContent(@Nonnull final ContentSessionType sessionType, @Nullable final File cacheLocation, @Nonnull final PlayableContent content) {

        // This removes only errored data for this content, as decided by the delegate for this
        // session type.
        getDelegate(sessionType).deleteErroredContent(sessionType, cacheLocation, content);
    }

    /**
     * Delete a fragment at a given quality, only used for evicting potentially corrupt fragments.
     * 
     * @param sessionType
     *            a {@link com.amazon.avod.content.ContentSessionType} instance.
     * @param cacheLocation
     *            a {@link java.io.File} object.
     * @param content
     *            parent container to delete.
     * @param encodeId
     *            a {@link java.lang.String} object.
     * @param metaData
     *            a {@link java.lang.Integer} object.
     * @param fragmentUri
     *            a {@link com.amazon.avod.content.smoothstream.SmoothStreamingURI} instance.
     */
    @Override
    public void deleteFragmentAtQuality(@Nonnull final ContentSessionType sessionType, @Nullable final File cacheLocation,
            @Nonnull final PlayableContent content, @Nonnull final String encodeId, final Integer metaData, @Nonnull final SmoothStreamingURI fragmentUri) {

        // metaData is a boxed Integer without a nullness annotation and is forwarded as is,
        // including null.
        getDelegate(sessionType).deleteFragmentAtQuality(sessionType, cacheLocation, content, encodeId, metaData, fragmentUri);
    }

    /**
     * Releases the given {@link ByteBuffer}.
     * 
     * @param sessionType
     *            the session type
     * @param buffer
     *            The given {@link ByteBuffer} to release.
     */
    @Override
    public void releaseBuffer(@Nonnull final ContentSessionType sessionType, @Nonnull final ByteBuffer buffer) {

        // A buffer released under a different session type than the one that loaded it may be
        // routed to a store that did not allocate it.
        getDelegate(sessionType).releaseBuffer(sessionType, buffer);
    }

    /**
     * Gets the delegate implementation.
     * 
     * @param sessionType
     *            the session type
     * @return the smoothstreaming implementation
     */
    protected abstract SmoothStreamingContentStore getDelegate(final ContentSessionType sessionType);
}
