/*
 * Presents a FileBackedContentStore as a MediaComponentContentStore: all methods but initialize
 * pass their arguments straight to the store given at construction and return its result. No
 * argument is checked or changed and no result is cached, so values, side effects and
 * ContentExceptions are exactly those of the wrapped store. The class keeps no state of its own
 * besides that reference.
 */
package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The content store of single file (non-fragmented) content, a media component of the media
 * system. Single file content is kept on disk next to the fragmented content, so every call is
 * forwarded to the shared file backed store.
 */
public class SingleFileContentStore implements MediaComponentContentStore {
    /**
     * The only state of this class; every forwarded call reads and changes this store.
     */
    private final FileBackedContentStore mFileBackedStore;

    /**
     * Null is rejected here so that no later call can fail on a missing store.
     */
    public SingleFileContentStore(@Nonnull final FileBackedContentStore fileBackedStore) {
        mFileBackedStore = Preconditions.checkNotNull(fileBackedStore, "fileBackedStore");
    }

    /**
     * Works on a whole storage folder for a session type, not on one title.
     */
    @Override
    public void deleteAllContent(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath) {
        mFileBackedStore.deleteAllContent(sessionType, storagePath);
    }

    /**
     * Releases one title's content; the next overload adds a deletion progress listener.
     */
    @Override
    public void releaseContent(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content) {
        mFileBackedStore.releaseContent(sessionType, storagePath, content);
    }

    /**
     * The listener is a Guava Optional, passed on as is, so an absent listener is left for the
     * wrapped store to handle.
     */
    @Override
    public void releaseContent(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final com.google.common.base.Optional<com.amazon.avod.fileio.DiskUtils.DeletionProgressListener> listener) {
        mFileBackedStore.releaseContent(sessionType, storagePath, content, listener);
    }

    /**
     * This method and the two below give the manifest operations of ManifestContentStore, keyed by
     * session type, storage folder, title and encode id.
     */
    @Override
    public boolean isManifestAvailable(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId) {
        return mFileBackedStore.isManifestAvailable(sessionType, storagePath, content, encodeId);
    }

    /**
     * The returned buffer is the wrapped store's own; it is passed back without a copy.
     */
    @Override
    public java.nio.ByteBuffer loadManifest(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.loadManifest(sessionType, storagePath, content, encodeId);
    }

    /**
     * length is handed on with the stream, which is read by the wrapped store, not here.
     */
    @Override
    public void storeManifest(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final java.io.InputStream inputStream, final int length) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.storeManifest(sessionType, storagePath, content, encodeId, inputStream, length);
    }

    /**
     * Starts a session on the wrapped store with the event bus and parent context as given; a
     * ContentException from it leaves begin unchanged.
     */
    @Override
    public void begin(final com.amazon.avod.content.PlayableContent content, final com.amazon.avod.content.ContentSessionType type, final com.amazon.avod.content.event.ContentManagementEventBus eventBus, final com.amazon.avod.content.ContentSessionContext parentContext) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.begin(content, type, eventBus, parentContext);
    }

    /**
     * Ends the session for this session type and title on the wrapped store.
     */
    @Override
    public void end(final com.amazon.avod.content.ContentSessionType sessionType, final com.amazon.avod.content.PlayableContent content) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.end(sessionType, content);
    }

    /**
     * Since loads here also go through the wrapped store, buffers are released to the same store
     * that returned them.
     */
    @Override
    public void releaseBuffer(final com.amazon.avod.content.ContentSessionType sessionType, final java.nio.ByteBuffer fragmentData) {
        mFileBackedStore.releaseBuffer(sessionType, fragmentData);
    }

    /**
     * This method through storeStatFile below take a ContentSessionContext instead of the separate
     * session type, storage folder, title and encode id of the later overloads.
     */
    @Override
    public boolean isFragmentAvailable(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) {
        return mFileBackedStore.isFragmentAvailable(context, fragmentUri);
    }

    /**
     * Checks for any quality of the fragment, not just the one in the URI.
     */
    @Override
    public boolean isAnyFragmentAvailable(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) {
        return mFileBackedStore.isAnyFragmentAvailable(context, fragmentUri);
    }

    /**
     * The URI returned is the wrapped store's, with no quality chosen here.
     */
    @Override
    public com.amazon.avod.content.smoothstream.SmoothStreamingURI getBestQualityAvailable(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.getBestQualityAvailable(context, fragmentUri);
    }

    /**
     * The size comes straight from the wrapped store, with no value added for a missing fragment.
     */
    @Override
    public int getFragmentSize(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) {
        return mFileBackedStore.getFragmentSize(context, fragmentUri);
    }

    /**
     * Throws the wrapped store's ContentException when the fragment cannot be loaded.
     */
    @Override
    public java.nio.ByteBuffer loadFragment(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.loadFragment(context, fragmentUri);
    }

    /**
     * qualityLevel is a boxed Integer passed on without unboxing, so a null value reaches the
     * wrapped store rather than failing here.
     */
    @Override
    public void deleteFragmentAtQuality(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File sessionPath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final java.lang.Integer qualityLevel, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) {
        mFileBackedStore.deleteFragmentAtQuality(sessionType, sessionPath, content, encodeId, qualityLevel, fragmentUri);
    }

    /**
     * Removes a fragment that failed, as identified by its context and URI.
     */
    @Override
    public void deleteErroredFragment(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) {
        mFileBackedStore.deleteErroredFragment(context, fragmentUri);
    }

    /**
     * Removes all failed content of one title in the storage folder.
     */
    @Override
    public void deleteErroredContent(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content) {
        mFileBackedStore.deleteErroredContent(sessionType, storagePath, content);
    }

    /**
     * Unlike SingleFragmentContentStore, storing here deletes no other qualities of the chunk.
     */
    @Override
    public void storeFragment(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri, final java.io.InputStream inputStream, final int expectedFragmentSize, final java.lang.String encodeId) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.storeFragment(context, fragmentUri, inputStream, expectedFragmentSize, encodeId);
    }

    /**
     * Validation is done by the wrapped store with the validator given; nothing is checked here
     * first.
     */
    @Override
    public void validateAndStoreFragment(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri, final java.io.InputStream inputStream, final int expectedFragmentSize, final com.amazon.avod.content.downloading.FragmentValidator validator, final java.lang.String encodeId) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.validateAndStoreFragment(context, fragmentUri, inputStream, expectedFragmentSize, validator, encodeId);
    }

    /**
     * Releases the fragment on the wrapped store only.
     */
    @Override
    public void releaseFragment(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) {
        mFileBackedStore.releaseFragment(context, fragmentUri);
    }

    /**
     * Stat files are keyed by stream index rather than by fragment URI.
     */
    @Override
    public void storeStatFile(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.manifest.StreamIndex streamIndex, final java.io.InputStream inputStream, final int expectedFragmentSize) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.storeStatFile(context, streamIndex, inputStream, expectedFragmentSize);
    }

    /**
     * Reads back a stat file stored by storeStatFile for the same stream index.
     */
    @Override
    public java.nio.ByteBuffer loadStatFile(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.manifest.StreamIndex streamIndex) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.loadStatFile(context, streamIndex);
    }

    @Override
    public boolean isStatFileAvailable(final com.amazon.avod.content.ContentSessionContext context, final com.amazon.avod.content.smoothstream.manifest.StreamIndex streamIndex) {
        return mFileBackedStore.isStatFileAvailable(context, streamIndex);
    }

    /**
     * From here on, overloads take session type, storage folder, title and encode id as separate
     * arguments.
     */
    @Override
    public boolean isFragmentAvailable(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) {
        return mFileBackedStore.isFragmentAvailable(sessionType, storagePath, content, encodeId, fragmentUri);
    }

    /**
     * The explicit argument form of isAnyFragmentAvailable.
     */
    @Override
    public boolean isAnyFragmentAvailable(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) {
        return mFileBackedStore.isAnyFragmentAvailable(sessionType, storagePath, content, encodeId, fragmentUri);
    }

    /**
     * The explicit argument form of getBestQualityAvailable.
     */
    @Override
    public com.amazon.avod.content.smoothstream.SmoothStreamingURI getBestQualityAvailable(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.getBestQualityAvailable(sessionType, storagePath, content, encodeId, fragmentUri);
    }

    /**
     * The explicit argument form of getFragmentSize.
     */
    @Override
    public int getFragmentSize(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) {
        return mFileBackedStore.getFragmentSize(sessionType, storagePath, content, encodeId, fragmentUri);
    }

    /**
     * The explicit argument form of loadFragment.
     */
    @Override
    public java.nio.ByteBuffer loadFragment(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.loadFragment(sessionType, storagePath, content, encodeId, fragmentUri);
    }

    /**
     * Takes a baseUrl, unlike the context overload; it is passed on unchanged.
     */
    @Override
    public void storeFragment(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri, final java.io.InputStream inputStream, final int size, final java.lang.String baseUrl) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.storeFragment(sessionType, storagePath, content, encodeId, fragmentUri, inputStream, size, baseUrl);
    }

    /**
     * Takes both the validator and a baseUrl, each passed on as given.
     */
    @Override
    public void validateAndStoreFragment(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri, final java.io.InputStream inputStream, final int size, final com.amazon.avod.content.downloading.FragmentValidator fragmentValidator, final java.lang.String baseUrl) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.validateAndStoreFragment(sessionType, storagePath, content, encodeId, fragmentUri, inputStream, size, fragmentValidator, baseUrl);
    }

    /**
     * Releases references to a fragment on the wrapped store.
     */
    @Override
    public void releaseFragmentReferences(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) {
        mFileBackedStore.releaseFragmentReferences(sessionType, storagePath, content, encodeId, fragmentUri);
    }

    /**
     * Deletes the fragment at all of its quality levels, as opposed to deleteFragmentAtQuality
     * above.
     */
    @Override
    public void deleteFragmentAtAllQualities(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.SmoothStreamingURI fragmentUri) {
        mFileBackedStore.deleteFragmentAtAllQualities(sessionType, storagePath, content, encodeId, fragmentUri);
    }

    /**
     * The explicit argument form of loadStatFile.
     */
    @Override
    public java.nio.ByteBuffer loadStatFile(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.manifest.StreamIndex streamIndex) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.loadStatFile(sessionType, storagePath, content, encodeId, streamIndex);
    }

    /**
     * The explicit argument form of isStatFileAvailable.
     */
    @Override
    public boolean isStatFileAvailable(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.manifest.StreamIndex streamIndex) {
        return mFileBackedStore.isStatFileAvailable(sessionType, storagePath, content, encodeId, streamIndex);
    }

    /**
     * size is handed on with the stream to the wrapped store.
     */
    @Override
    public void storeStatFile(final com.amazon.avod.content.ContentSessionType sessionType, final java.io.File storagePath, final com.amazon.avod.content.PlayableContent content, final java.lang.String encodeId, final com.amazon.avod.content.smoothstream.manifest.StreamIndex streamIndex, final java.io.InputStream inputStream, final int size) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.storeStatFile(sessionType, storagePath, content, encodeId, streamIndex, inputStream, size);
    }

    /**
     * Calling this has no effect, so it can be called in any order with the other methods.
     */
    @Override
    public void initialize() {
        // The file backed store is a media component of its own and is initialized as such.
    }
}
