/*
 * Storage contract for pending reports, addressed by long id; getById is marked @Nullable, so
 * callers must handle an id with no stored report.
 */
package com.amazon.avod.media.events.dao;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores media reports (batches of events) until they are sent.
 */
public interface MediaReportDAO {
    @Nonnull
    MediaReportRecord insert(@Nonnull MediaReportRecord mediaReportRecord);

    boolean remove(long id);

    @Nonnull
    List<Long> getAllIds();

    @Nonnull
    List<MediaReportRecord> getAll();

    @Nullable
    MediaReportRecord getById(long id);

    void clear();

    void clearLegacyDatabase();
}
