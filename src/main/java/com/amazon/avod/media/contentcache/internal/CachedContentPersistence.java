package com.amazon.avod.media.contentcache.internal;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.playback.VideoSpecification;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Where the content cache keeps its records. A record is keyed by its {@link VideoSpecification}.
 */
public interface CachedContentPersistence {
    /**
     * Which end of the priority order {@link #getRecordByState} picks from.
     */
    enum PriorityOrder {
        /** The record with the highest priority. */
        MAX,
        /** The record with the lowest priority. */
        MIN,
    }

    int getTotalRecords();

    long getTotalCacheFilesizeKb();

    /**
     * @return the record stored for exactly this specification, or null.
     */
    @Nullable
    WritableCacheRecord getRecordForSpec(VideoSpecification spec);

    /**
     * Stores all of the records or none of them.
     * @return true when every record was stored.
     */
    boolean putRecordBatch(List<WritableCacheRecord> recordBatch);

    /**
     * Adds the record or replaces the stored one for the same specification.
     */
    boolean putRecord(WritableCacheRecord record);

    /**
     * @return true if a stored record was removed.
     */
    boolean deleteRecord(WritableCacheRecord record);

    @Nonnull
    List<WritableCacheRecord> getAllRecords();

    @Nonnull
    List<WritableCacheRecord> getAllRecordsOfTypeDownloadedBefore(@Nonnull Date date,
            @Nonnull ContentSessionType contentSessionType);

    /**
     * @return the records of the specification at every start time.
     */
    @Nonnull
    List<WritableCacheRecord> getRecordsIgnoringStartTime(VideoSpecification spec);

    /**
     * @return the record in the given state at the given end of the priority order, or null.
     */
    @Nullable
    WritableCacheRecord getRecordByState(Downloadable.DownloadableState requestedState, PriorityOrder priority);

    int getNumRecordsByState(Downloadable.DownloadableState state);
}
