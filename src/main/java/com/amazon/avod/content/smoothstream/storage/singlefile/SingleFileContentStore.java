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
    private final FileBackedContentStore mFileBackedStore;

    public SingleFileContentStore(@Nonnull final FileBackedContentStore fileBackedStore) {
        mFileBackedStore = Preconditions.checkNotNull(fileBackedStore, "fileBackedStore");
    }

    @Override
    public void deleteAllContent(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1) {
        mFileBackedStore.deleteAllContent(arg0, arg1);
    }

    @Override
    public void releaseContent(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2) {
        mFileBackedStore.releaseContent(arg0, arg1, arg2);
    }

    @Override
    public void releaseContent(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final com.google.common.base.Optional<com.amazon.avod.fileio.DiskUtils.DeletionProgressListener> arg3) {
        mFileBackedStore.releaseContent(arg0, arg1, arg2, arg3);
    }

    @Override
    public boolean isManifestAvailable(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3) {
        return mFileBackedStore.isManifestAvailable(arg0, arg1, arg2, arg3);
    }

    @Override
    public java.nio.ByteBuffer loadManifest(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.loadManifest(arg0, arg1, arg2, arg3);
    }

    @Override
    public void storeManifest(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final java.io.InputStream arg4, final int arg5) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.storeManifest(arg0, arg1, arg2, arg3, arg4, arg5);
    }

    @Override
    public void begin(final com.amazon.avod.content.PlayableContent arg0, final com.amazon.avod.content.ContentSessionType arg1, final com.amazon.avod.content.event.ContentManagementEventBus arg2, final com.amazon.avod.content.ContentSessionContext arg3) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.begin(arg0, arg1, arg2, arg3);
    }

    @Override
    public void end(final com.amazon.avod.content.ContentSessionType arg0, final com.amazon.avod.content.PlayableContent arg1) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.end(arg0, arg1);
    }

    @Override
    public void releaseBuffer(final com.amazon.avod.content.ContentSessionType arg0, final java.nio.ByteBuffer arg1) {
        mFileBackedStore.releaseBuffer(arg0, arg1);
    }

    @Override
    public boolean isFragmentAvailable(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg1) {
        return mFileBackedStore.isFragmentAvailable(arg0, arg1);
    }

    @Override
    public boolean isAnyFragmentAvailable(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg1) {
        return mFileBackedStore.isAnyFragmentAvailable(arg0, arg1);
    }

    @Override
    public com.amazon.avod.content.smoothstream.SmoothStreamingURI getBestQualityAvailable(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg1) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.getBestQualityAvailable(arg0, arg1);
    }

    @Override
    public int getFragmentSize(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg1) {
        return mFileBackedStore.getFragmentSize(arg0, arg1);
    }

    @Override
    public java.nio.ByteBuffer loadFragment(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg1) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.loadFragment(arg0, arg1);
    }

    @Override
    public void deleteFragmentAtQuality(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final java.lang.Integer arg4, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg5) {
        mFileBackedStore.deleteFragmentAtQuality(arg0, arg1, arg2, arg3, arg4, arg5);
    }

    @Override
    public void deleteErroredFragment(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg1) {
        mFileBackedStore.deleteErroredFragment(arg0, arg1);
    }

    @Override
    public void deleteErroredContent(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2) {
        mFileBackedStore.deleteErroredContent(arg0, arg1, arg2);
    }

    @Override
    public void storeFragment(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg1, final java.io.InputStream arg2, final int arg3, final java.lang.String arg4) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.storeFragment(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public void validateAndStoreFragment(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg1, final java.io.InputStream arg2, final int arg3, final com.amazon.avod.content.downloading.FragmentValidator arg4, final java.lang.String arg5) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.validateAndStoreFragment(arg0, arg1, arg2, arg3, arg4, arg5);
    }

    @Override
    public void releaseFragment(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg1) {
        mFileBackedStore.releaseFragment(arg0, arg1);
    }

    @Override
    public void storeStatFile(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.manifest.StreamIndex arg1, final java.io.InputStream arg2, final int arg3) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.storeStatFile(arg0, arg1, arg2, arg3);
    }

    @Override
    public java.nio.ByteBuffer loadStatFile(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.manifest.StreamIndex arg1) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.loadStatFile(arg0, arg1);
    }

    @Override
    public boolean isStatFileAvailable(final com.amazon.avod.content.ContentSessionContext arg0, final com.amazon.avod.content.smoothstream.manifest.StreamIndex arg1) {
        return mFileBackedStore.isStatFileAvailable(arg0, arg1);
    }

    @Override
    public boolean isFragmentAvailable(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg4) {
        return mFileBackedStore.isFragmentAvailable(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public boolean isAnyFragmentAvailable(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg4) {
        return mFileBackedStore.isAnyFragmentAvailable(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public com.amazon.avod.content.smoothstream.SmoothStreamingURI getBestQualityAvailable(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg4) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.getBestQualityAvailable(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public int getFragmentSize(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg4) {
        return mFileBackedStore.getFragmentSize(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public java.nio.ByteBuffer loadFragment(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg4) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.loadFragment(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public void storeFragment(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg4, final java.io.InputStream arg5, final int arg6, final java.lang.String arg7) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.storeFragment(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    @Override
    public void validateAndStoreFragment(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg4, final java.io.InputStream arg5, final int arg6, final com.amazon.avod.content.downloading.FragmentValidator arg7, final java.lang.String arg8) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.validateAndStoreFragment(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    @Override
    public void releaseFragmentReferences(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg4) {
        mFileBackedStore.releaseFragmentReferences(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public void deleteFragmentAtAllQualities(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.SmoothStreamingURI arg4) {
        mFileBackedStore.deleteFragmentAtAllQualities(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public java.nio.ByteBuffer loadStatFile(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.manifest.StreamIndex arg4) throws com.amazon.avod.content.ContentException {
        return mFileBackedStore.loadStatFile(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public boolean isStatFileAvailable(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.manifest.StreamIndex arg4) {
        return mFileBackedStore.isStatFileAvailable(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public void storeStatFile(final com.amazon.avod.content.ContentSessionType arg0, final java.io.File arg1, final com.amazon.avod.content.PlayableContent arg2, final java.lang.String arg3, final com.amazon.avod.content.smoothstream.manifest.StreamIndex arg4, final java.io.InputStream arg5, final int arg6) throws com.amazon.avod.content.ContentException {
        mFileBackedStore.storeStatFile(arg0, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    @Override
    public void initialize() {
        // The file backed store is a media component of its own and is initialized as such.
    }
}
