package com.amazon.avod.download;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Receives what the {@link DownloadExecutor} and its tasks learn about an item while it is
 * downloaded or deleted.
 */
public interface DownloadListenerInternal<E extends Downloadable> {
    /**
     * A task has started working on the item.
     */
    void onJobStarted(@Nonnull E item);

    /**
     * A task has finished with the item; newState is the state it left the item in.
     */
    void updateState(@Nonnull E item, @Nonnull Downloadable.DownloadableState newState,
                     @Nonnull Optional<MediaErrorCode> errorCode);

    /**
     * A sample of the given type was downloaded.
     */
    void updateProgress(@Nonnull E item, @Nonnull SampleType type, @Nonnull ContentSession session,
                        long currentTotalBytes, long bytesAddedInLastCall);

    /**
     * Deletion of the item's files reached the given percentage (0..100).
     */
    void updateDeletionProgress(@Nonnull E item, @Nonnegative int progress);

    void updateDrmAssetId(@Nonnull E item, @Nonnull String drmAssetId);

    void updateAudioTrackMetadataList(@Nonnull E item, @Nonnull ImmutableList<AudioTrackMetadata> audioTrackMetadataList);

    void updateFileSize(E item, long sizeInBytes);
}
