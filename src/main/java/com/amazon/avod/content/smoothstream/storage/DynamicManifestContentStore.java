/*
 * Keeps manifests in process memory, each copied into a direct ByteBuffer under a string id built
 * from the session type, storage path, content and encode id. storeManifest fills the buffer
 * completely before adding it to the map. loadManifest returns the stored buffer rewound, and
 * releaseContent removes every id that begins with the session, path and content prefix. One mutex
 * guards every map access, while the input stream is read outside it.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.fileio.DiskUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * DynamicManifestContentStore cache manifest as separate content for SmoothStreamingContentStore CacheAwareContentStore/LegacyDownloadCompatibleContentStore
 */
@Singleton
public class DynamicManifestContentStore implements ManifestContentStore {
    /**
     * Upper bound on a single read call. For example, a 300,000-byte manifest is read as 131,072,
     * 131,072 and 37,856 bytes when the stream returns full reads.
     */
    private static final int READ_BUFFER_SIZE_IN_BYTES = 128 * 1024;
    private static final String SEPARATOR = "#";

    /**
     * With the default HashMap the map has no locking of its own, so every access holds mMutex.
     */
    private final Map<String, ByteBuffer> mManifestIdToManifestByteBufferMap;
    private final Object mMutex = new Object();

    /* package */ DynamicManifestContentStore(@Nonnull final Map<String, ByteBuffer> manifestIdToManifestByteBufferMap) {
        mManifestIdToManifestByteBufferMap = Preconditions.checkNotNull(manifestIdToManifestByteBufferMap,
                "manifestIdToManifestByteBufferMap");
    }

    @Inject
    public DynamicManifestContentStore() {
        this(Maps.<String, ByteBuffer>newHashMap());
    }

    @Override
    public boolean isManifestAvailable(@Nonnull final ContentSessionType sessionType, @Nullable final File storagePath,
            @Nullable final PlayableContent content, @Nullable final String encodeId) {
        Preconditions.checkNotNull(sessionType, "sessionType");
        synchronized (mMutex) {
            // Matches the exact key only, so a manifest stored with an encode id is found only
            // when the same encode id is given.
            return mManifestIdToManifestByteBufferMap
                    .containsKey(buildManifestId(sessionType, storagePath, content, encodeId));
        }
    }

    @Override
    @Nonnull
    public ByteBuffer loadManifest(@Nonnull final ContentSessionType sessionType, @Nullable final File storagePath,
            @Nullable final PlayableContent content, @Nullable final String encodeId) throws ContentException {
        Preconditions.checkNotNull(sessionType, "sessionType");
        final String manifestId = buildManifestId(sessionType, storagePath, content, encodeId);
        synchronized (mMutex) {
            final ByteBuffer manifest = mManifestIdToManifestByteBufferMap.get(manifestId);
            if (manifest == null) {
                throw new ContentException(String.format("No corresponding manifest cached, manifest id: %s", manifestId));
            }
            // The map's own buffer is returned rather than a copy, so its position is reset to
            // zero before each return and each caller reads from the start.
            manifest.rewind();
            return manifest;
        }
    }

    @Override
    public void storeManifest(@Nonnull final ContentSessionType sessionType, @Nullable final File storagePath,
            @Nullable final PlayableContent content, @Nullable final String encodeId,
            @Nonnull final InputStream data, final int dataSize) throws ContentException {
        Preconditions.checkNotNull(sessionType, "sessionType");
        Preconditions.checkNotNull(data, "data");

        // The manifest is held twice during the copy: in a heap array of the full length and in a
        // direct buffer of the same size. A zero length stores an empty buffer, and a negative
        // length fails with NegativeArraySizeException before anything is read.
        final byte[] readBuffer = new byte[dataSize];
        final ByteBuffer manifestByteBuffer = ByteBuffer.allocateDirect(dataSize);
        manifestByteBuffer.rewind();

        final String manifestId = buildManifestId(sessionType, storagePath, content, encodeId);

        try {
            int totalBytesCopied = 0;
            while (totalBytesCopied < dataSize) {
                final int bytesToCopy = dataSize - totalBytesCopied;
                int bytesCopied = data.read(readBuffer, 0, Math.min(READ_BUFFER_SIZE_IN_BYTES, bytesToCopy));
                // A stream that ends early leaves the total short, which the check below turns
                // into an exception, so a partial manifest is never stored.
                if (bytesCopied == -1) { //end of stream
                    break;
                }
                manifestByteBuffer.put(readBuffer, 0, bytesCopied);
                totalBytesCopied += bytesCopied;
            }
            if (totalBytesCopied != dataSize) {
                throw new ContentException(String.format(Locale.US, "Could not copy entire stream to buffer, input length: %d bytes copied: %d",
                        dataSize, totalBytesCopied));
            }

            synchronized (mMutex) {
                // Only a fully copied manifest is added to the map, replacing any earlier one
                // under the same id.
                mManifestIdToManifestByteBufferMap.put(manifestId, manifestByteBuffer);
            }
        } catch (final BufferOverflowException e) {
            // Failures are mapped by cause: a buffer overflow becomes a disk error and a failed
            // stream read becomes a network error; the map is left unchanged in both cases.
            throw new ContentException(ContentException.ContentError.DISK_ERROR, String.format("Cannot store manifest stream with id %s in %s due to %s",
                    manifestId, getClass().getSimpleName(), e.getMessage()));
        } catch (final IOException e) {
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, String.format("Cannot store manifest stream with id %s in %s due to %s",
                    manifestId, getClass().getSimpleName(), e.getMessage()));
        }
    }

    @Override
    public void releaseContent(@Nonnull final ContentSessionType sessionType, @Nullable final File storagePath,
                                @Nullable final PlayableContent content) {
        Preconditions.checkNotNull(sessionType, "sessionType");
        // A null encode id gives the prefix shared by all encodes. For example, STREAMING#/data#C
        // removes both STREAMING#/data#C#e1 and STREAMING#/data#C#e2 for content whose text is C.
        final String manifestIdPrefix = buildManifestId(sessionType, storagePath, content, null);
        synchronized (mMutex) {
            final Iterator<String> it = mManifestIdToManifestByteBufferMap.keySet().iterator();
            while (it.hasNext()) {
                final String manifestId = it.next();
                if (manifestId.startsWith(manifestIdPrefix)) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public void releaseContent(@Nonnull final ContentSessionType sessionType, @Nullable final File storagePath,
            @Nullable final PlayableContent content,
            final Optional<DiskUtils.DeletionProgressListener> deletionProgressListener) {
        // The deletion listener is ignored; removal happens in memory before this returns.
        releaseContent(sessionType, storagePath, content);
    }

    @Override
    public void deleteAllContent(@Nonnull final ContentSessionType sessionType, @Nullable final File storagePath) {
        Preconditions.checkNotNull(sessionType, "sessionType");
        synchronized (mMutex) {
            // Clears every manifest regardless of the session type and path given; sessionType is
            // only null-checked.
            mManifestIdToManifestByteBufferMap.clear();
        }
    }

    @Nonnull
    private String buildManifestId(@Nonnull final ContentSessionType sessionType, @Nullable final File storagePath,
                                   @Nullable final PlayableContent content, @Nullable final String encodeId) {
        Preconditions.checkNotNull(sessionType, "sessionType");
        final StringBuilder sb = new StringBuilder();
        // Parts are joined in a fixed order, with null parts left out. For example, STREAMING,
        // /data, C and e1 give STREAMING#/data#C#e1. This fixed order is what lets releaseContent
        // match by prefix.
        sb.append(sessionType.toString());
        if (storagePath != null) {
            sb.append(SEPARATOR).append(storagePath.toString());
        }
        if (content != null) {
            sb.append(SEPARATOR).append(content.toString());
        }
        if (encodeId != null) {
            sb.append(SEPARATOR).append(encodeId);
        }
        return sb.toString();
    }
}
