/*
 * Storage contract for pending media events with no behaviour of its own; remove selects rows by
 * an app instance id together with a list of sequence ids and returns an int.
 */
package com.amazon.avod.media.events.dao;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Stores media events until they are sent.
 */
public interface MediaEventDAO {
    long getLatestId();

    @Nonnull
    MediaEventRecord insert(@Nonnull MediaEventRecord recordToInsert);

    int remove(@Nonnull String appInstanceId, @Nonnull List<Long> sequenceIds);

    @Nonnull
    List<MediaEventRecord> getOldestEvents(long batchSize);

    @Nonnull
    List<MediaEventRecord> getNonNullAppInstanceId();

    @Nonnull
    List<MediaEventRecord> backfillAppInstanceId(@Nonnull String appInstanceId);

    long fastGetDBSize(long maxSize, boolean allMediaEvents);

    int clear();
}
