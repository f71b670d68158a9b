/*
 * Declares a Smooth Streaming content store that also takes part in the media system's component
 * lifecycle. Every operation here locates stored data by session type, storage path, title and
 * encode id, followed by either a fragment URI for fragments or a stream index for stat files.
 * Loads, stores and the best-quality lookup can throw ContentException. The availability checks,
 * size lookup, reference release and deletion declare no checked exception.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.framework.MediaComponent;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * A Smooth Streaming content store that is a media system component, and that can also be
 * addressed by the session fields (session type, storage path, title, encode id) instead of a
 * session context.
 */
public interface MediaComponentContentStore extends SmoothStreamingContentStore, MediaComponent {
    /**
     * The two availability checks take identical arguments and differ only in which stored
     * fragments they count, which the implementation decides.
     */
    boolean isFragmentAvailable(ContentSessionType sessionType, File storagePath, PlayableContent content, String encodeId,
            SmoothStreamingURI fragmentUri);

    boolean isAnyFragmentAvailable(ContentSessionType sessionType, File storagePath, PlayableContent content, String encodeId,
            SmoothStreamingURI fragmentUri);

    /**
     * Returns a URI rather than data, so a caller can pass it on to loadFragment or
     * getFragmentSize.
     */
    SmoothStreamingURI getBestQualityAvailable(ContentSessionType sessionType, File storagePath, PlayableContent content,
            String encodeId, SmoothStreamingURI fragmentUri) throws ContentException;

    int getFragmentSize(ContentSessionType sessionType, File storagePath, PlayableContent content, String encodeId,
            SmoothStreamingURI fragmentUri);

    ByteBuffer loadFragment(ContentSessionType sessionType, File storagePath, PlayableContent content, String encodeId,
            SmoothStreamingURI fragmentUri) throws ContentException;

    /**
     * The caller supplies the byte count alongside the stream. baseUrl may be null.
     */
    void storeFragment(ContentSessionType sessionType, File storagePath, PlayableContent content, String encodeId,
            SmoothStreamingURI fragmentUri, InputStream inputStream, int size, @Nullable String baseUrl) throws ContentException;

    /**
     * Takes the same arguments as storeFragment plus a FragmentValidator, which the implementation
     * applies to the incoming data.
     */
    void validateAndStoreFragment(ContentSessionType sessionType, File storagePath, PlayableContent content, String encodeId,
            SmoothStreamingURI fragmentUri, InputStream inputStream, int size, FragmentValidator fragmentValidator,
            @Nullable String baseUrl) throws ContentException;

    void releaseFragmentReferences(ContentSessionType sessionType, File storagePath, PlayableContent content, String encodeId,
            SmoothStreamingURI fragmentUri);

    void deleteFragmentAtAllQualities(ContentSessionType sessionType, File storagePath, PlayableContent content, String encodeId,
            SmoothStreamingURI fragmentUri);

    /**
     * Stat files are keyed by a StreamIndex instead of a fragment URI, one per stream of an
     * encode.
     */
    ByteBuffer loadStatFile(ContentSessionType sessionType, File storagePath, PlayableContent content, String encodeId,
            StreamIndex streamIndex) throws ContentException;

    boolean isStatFileAvailable(ContentSessionType sessionType, File storagePath, PlayableContent content, String encodeId,
            StreamIndex streamIndex);

    void storeStatFile(ContentSessionType sessionType, File storagePath, PlayableContent content, String encodeId,
            StreamIndex streamIndex, InputStream inputStream, int size) throws ContentException;
}
