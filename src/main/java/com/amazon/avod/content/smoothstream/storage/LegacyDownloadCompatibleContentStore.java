/*
 * Adapts a MediaComponentContentStore to the session-context store API by forwarding each call to
 * the media store's variant that takes session type, storage path, content and encode id as
 * separate arguments. Manifest calls first strip the content down to its title id and trailer
 * flag. Fragment and stat-file calls pass the context's content unchanged. In every forwarded call
 * the encode-id slot is filled with the null constant instead of the caller's value. The only
 * state is the wrapped store, so the wrapper adds no call-order rules of its own.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LegacyDownloadCompatibleContentStore extends AbstractDecoratingContentStore {
    /**
     * Always null. It replaces the encode id in every forwarded call, so an encode id passed by a
     * caller never reaches the media store through that slot.
     */
    private static final String ENCODE_ID_OVERRIDE = null;
    private final MediaComponentContentStore mMediaStore;

    /**
     * The store is kept as given, with no null check here; a null would only surface on the first
     * forwarded call.
     */
    public LegacyDownloadCompatibleContentStore(@Nonnull final MediaComponentContentStore mediaStore) {
        mMediaStore = mediaStore;
    }

    /**
     * Ignores the session type, so every type resolves to the same media store. Anything the base
     * class routes through this method reaches the same store as the explicit overrides below.
     */
    @Override
    protected SmoothStreamingContentStore getDelegate(final ContentSessionType type) {
        return mMediaStore;
    }

    @Override
    public boolean isManifestAvailable(@Nonnull final ContentSessionType type,
                                       @Nullable final File sessionPath,
                                       @Nonnull final PlayableContent content,
                                       @Nullable final String encodeId) {
        // The caller's encodeId is dropped, and availability is asked for the stripped content
        // with a null encode id, the same arguments storeManifest writes with.
        return mMediaStore.isManifestAvailable(type, sessionPath, removeAudioTrackId(content), ENCODE_ID_OVERRIDE);
    }

    @Nonnull
    @Override
    public ByteBuffer loadManifest(@Nonnull final ContentSessionType type,
                                   @Nullable final File sessionPath,
                                   @Nonnull final PlayableContent content,
                                   @Nullable final String encodeId)
            throws ContentException {
        // Looks up the manifest with the same stripped content and null encode id that
        // storeManifest uses, so a manifest stored through this wrapper is read back under
        // identical arguments.
        return mMediaStore.loadManifest(type, sessionPath, removeAudioTrackId(content), ENCODE_ID_OVERRIDE);
    }

    @Override
    public void storeManifest(@Nonnull final ContentSessionType type,
                              @Nullable final File sessionPath,
                              @Nonnull final PlayableContent content,
                              @Nullable final String encodeId,
                              @Nonnull final InputStream inputStream,
                              final int contentLength)
            throws ContentException {
        // The input stream and content length pass through untouched; only the content and encode
        // id are rewritten.
        mMediaStore.storeManifest(type, sessionPath, removeAudioTrackId(content), ENCODE_ID_OVERRIDE, inputStream, contentLength);
    }

    @Override
    public boolean isFragmentAvailable(@Nonnull final ContentSessionContext context,
                                       @Nonnull final SmoothStreamingURI fragmentUri) {
        // Fragment calls unpack the context into session type, storage path and content. Unlike
        // the manifest calls, the content here keeps its optional field.
        return mMediaStore.isFragmentAvailable(context.getSessionType(),
                context.getStoragePath(),
                context.getContent(),
                ENCODE_ID_OVERRIDE,
                fragmentUri);
    }

    @Override
    public boolean isAnyFragmentAvailable(@Nonnull final ContentSessionContext context,
                                          @Nonnull final SmoothStreamingURI fragmentUri) {
        return mMediaStore.isAnyFragmentAvailable(context.getSessionType(),
                context.getStoragePath(),
                context.getContent(),
                ENCODE_ID_OVERRIDE,
                fragmentUri);
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(@Nonnull final ContentSessionContext context,
                                                      @Nonnull final SmoothStreamingURI fragmentUri)
            throws ContentException {
        // Whatever URI the media store picks is returned as is, and a ContentException from it
        // propagates to the caller.
        return mMediaStore.getBestQualityAvailable(context.getSessionType(),
                context.getStoragePath(),
                context.getContent(),
                ENCODE_ID_OVERRIDE,
                fragmentUri);
    }

    @Override
    public int getFragmentSize(@Nonnull final ContentSessionContext context,
                               @Nonnull final SmoothStreamingURI fragmentUri) {
        return mMediaStore.getFragmentSize(context.getSessionType(),
                context.getStoragePath(),
                context.getContent(),
                ENCODE_ID_OVERRIDE,
                fragmentUri);
    }

    @Nonnull
    @Override
    public ByteBuffer loadFragment(@Nonnull final ContentSessionContext context,
                                   @Nonnull final SmoothStreamingURI fragmentUri)
            throws ContentException {
        return mMediaStore.loadFragment(context.getSessionType(),
                context.getStoragePath(),
                context.getContent(),
                ENCODE_ID_OVERRIDE,
                fragmentUri);
    }

    @Override
    public void storeFragment(@Nonnull final ContentSessionContext context,
                              @Nonnull final SmoothStreamingURI fragmentUri,
                              @Nonnull final InputStream inputStream,
                              final int expectedFragmentSize,
                              @Nullable final String encodeId)
            throws ContentException {
        // The caller's encodeId still reaches the store here as the trailing argument, while the
        // null constant fills the usual encode-id slot.
        mMediaStore.storeFragment(context.getSessionType(),
                context.getStoragePath(),
                context.getContent(),
                ENCODE_ID_OVERRIDE,
                fragmentUri,
                inputStream,
                expectedFragmentSize,
                encodeId);
    }

    @Override
    public void validateAndStoreFragment(@Nonnull final ContentSessionContext context,
                                         @Nonnull final SmoothStreamingURI fragmentUri,
                                         @Nonnull final InputStream inputStream,
                                         final int expectedFragmentSize,
                                         @Nonnull final FragmentValidator validator,
                                         @Nullable final String checksum)
            throws ContentException {
        // The value named checksum is passed in the trailing position, where the interface
        // declares an encodeId parameter.
        mMediaStore.validateAndStoreFragment(context.getSessionType(),
                context.getStoragePath(),
                context.getContent(),
                ENCODE_ID_OVERRIDE,
                fragmentUri,
                inputStream,
                expectedFragmentSize,
                validator,
                checksum);
    }

    @Override
    public void releaseFragment(@Nonnull final ContentSessionContext context,
                                @Nonnull final SmoothStreamingURI fragmentUri) {
        // Releasing a fragment is mapped to deleting it at all qualities in the media store, not
        // only the quality in the URI.
        mMediaStore.deleteFragmentAtAllQualities(context.getSessionType(),
                context.getStoragePath(),
                context.getContent(),
                ENCODE_ID_OVERRIDE,
                fragmentUri);
    }

    @Nonnull
    @Override
    public ByteBuffer loadStatFile(@Nonnull final ContentSessionContext context,
                                   @Nonnull final StreamIndex streamIndex)
            throws ContentException {
        // Stat files are addressed by stream index instead of URI, with the same unpacked context
        // and null encode id as fragments.
        return mMediaStore.loadStatFile(context.getSessionType(),
                context.getStoragePath(),
                context.getContent(),
                ENCODE_ID_OVERRIDE,
                streamIndex);
    }

    @Override
    public boolean isStatFileAvailable(@Nonnull final ContentSessionContext context,
                                       @Nonnull StreamIndex streamIndex) {
        return mMediaStore.isStatFileAvailable(context.getSessionType(),
                context.getStoragePath(),
                context.getContent(),
                ENCODE_ID_OVERRIDE,
                streamIndex);
    }

    @Override
    public void storeStatFile(@Nonnull final ContentSessionContext context,
                              @Nonnull final StreamIndex streamIndex,
                              @Nonnull final InputStream inputStream,
                              final int expectedFragmentSize)
            throws ContentException {
        // expectedFragmentSize is the stat file's expected size and is passed through unchanged.
        mMediaStore.storeStatFile(context.getSessionType(),
                context.getStoragePath(),
                context.getContent(),
                ENCODE_ID_OVERRIDE,
                streamIndex,
                inputStream,
                expectedFragmentSize);
    }

    @Nonnull
    private PlayableContent removeAudioTrackId(@Nonnull final PlayableContent content) {
        // Throws NullPointerException with message "content" if content is null, before any call
        // reaches the media store.
        Preconditions.checkNotNull(content, "content");

        // Builds a new PlayableContent from the title id and trailer flag, with the optional third
        // field absent. The caller's object is left as it was, and whatever it held in that field
        // is not passed to the media store.
        return new PlayableContent(content.getTitleId(), content.isTrailer(), Optional.<String>absent());
    }
}
