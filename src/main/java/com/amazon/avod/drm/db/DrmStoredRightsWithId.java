package com.amazon.avod.drm.db;

import javax.annotation.Nullable;

/**
 * The rights a licence acquisition stored, with the offline key ID of the licence they belong to.
 */
public class DrmStoredRightsWithId {
    private final DrmStoredRights mDrmStoredRights;
    private final String mOfflineKeyId;

    public DrmStoredRightsWithId(@Nullable final DrmStoredRights drmStoredRights, @Nullable final String offlineKeyId) {
        mDrmStoredRights = drmStoredRights;
        mOfflineKeyId = offlineKeyId;
    }

    /**
     * @return the stored rights; null when the licence stored none
     */
    @Nullable
    public DrmStoredRights getDrmStoredRights() {
        return mDrmStoredRights;
    }

    @Nullable
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }
}
