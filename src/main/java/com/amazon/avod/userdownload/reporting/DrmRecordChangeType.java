package com.amazon.avod.userdownload.reporting;

import com.amazon.avod.drm.db.DrmRecord;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The kinds of change to the {@link DrmRecord} of a download that are reported, each with the QoS
 * event subtype it is reported under.
 */
public enum DrmRecordChangeType {
    /* A download got a DRM record where it had none */
    RECORD_ADDED("DrmRecordAdded"),
    /* The DRM record of a download was removed */
    RECORD_REMOVED("DrmRecordRemoved"),
    /* The error of the record was set, changed or cleared */
    ERROR_CHANGED("DrmRecordErrorChanged"),
    /* The scheme, key or rights of the record changed */
    RECORD_UPDATED("DrmRecordUpdated");

    private final String mEventSubtype;

    DrmRecordChangeType(@Nonnull final String eventSubtype) {
        mEventSubtype = Preconditions.checkNotNull(eventSubtype, "eventSubtype");
    }

    @Nonnull
    public String getEventSubtype() {
        return mEventSubtype;
    }

    /**
     * @return the change from oldRecord to newRecord, or null when they are equal (records that
     * differ only in their last refresh time are equal).
     */
    @Nullable
    public static DrmRecordChangeType determineChangeType(@Nullable final DrmRecord oldRecord,
                                                          @Nullable final DrmRecord newRecord) {
        if (Objects.equal(oldRecord, newRecord)) {
            return null;
        }
        if (oldRecord == null) {
            return RECORD_ADDED;
        }
        if (newRecord == null) {
            return RECORD_REMOVED;
        }
        if (!Objects.equal(oldRecord.getErrorCode(), newRecord.getErrorCode())) {
            return ERROR_CHANGED;
        }
        return RECORD_UPDATED;
    }
}
