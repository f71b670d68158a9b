/*
 * Names each download sync action and pairs it with the key that identifies its TTL value. Metrics
 * report the constant's name, not that key.
 */
package com.amazon.avod.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

public enum DownloadSyncType implements MetricParameter {
    LICENSE_REFRESH("LastLicenseSyncMillis"),
    DELETE_EXPIRED_CONTENT("RentalDLCheckNextSyncMillis"),
    METADATA_REFRESH("RefreshMetadataSyncTTLMillis"),
    CHECK_LICENSE_STATE("LastLicenseMarkSyncMillis"),
    LICENSE_REPAIR("LastLicenseRepairMillis"),
    DOWNLOAD_IMAGES("LastImagesDownloadSyncMillis"),
    DISABLE("DisabledDownloadSyncMillis"),
    RETRY("RetryDisabledDownloadSyncMillis"),
    DISPLAY_MESSAGE("DownloadDisplayMessageMillis"),
    QUEUE_DOWNLOAD("QueueDownloadSyncMills"),
    DELETE("DeleteDownloadSyncMillis");

    private final String mSyncActionTtlKey;

    private DownloadSyncType(@Nonnull final String key) {
        mSyncActionTtlKey = key;
    }

    /**
     * @return key for identifying the TTL value of this sync action.
     */
    public String getSyncActionTtlKey() {
        return mSyncActionTtlKey;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // e.g. QUEUE_DOWNLOAD reports 'QUEUE_DOWNLOAD', while its TTL key is
        // 'QueueDownloadSyncMills'.
        return name();
    }
}
