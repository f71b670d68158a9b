package com.amazon.avod.drm.db;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Where the DRM system keeps the licence records of downloaded content, keyed by DRM asset ID.
 */
public interface DrmPersistence {
    /**
     * Writes the record under the key, over any record of the same owner.
     */
    void upsertToDrmPersistence(@Nonnull String key, @Nonnull DrmRecord value);

    /**
     * @return the records kept under the key; empty if there are none
     */
    @Nonnull
    Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(String key);

    /**
     * @return every record kept
     */
    @Nonnull
    Set<DrmPersistenceInfo> getAllRecords();
}
