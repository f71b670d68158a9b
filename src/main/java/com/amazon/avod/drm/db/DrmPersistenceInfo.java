package com.amazon.avod.drm.db;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This represents the info that may be persisted for an asset. This is correlated
 * to the information used/received for getting and storing a license (for a particular user), and thus
 * is exposed for communication between persistence and DRM layers.
 */
public class DrmPersistenceInfo {
    private final String mAsin;
    private final String mOwnerId;
    private final String mDrmAssetId;
    private final Optional<Boolean> mIsDash;
    private final Optional<DrmRecord> mDrmRecord;
    private final String mPlaybackToken;

    /**
     * @param asin of the asset
     * @param ownerId used if the store is partitioned by user
     * @param isDash whether the content is DASH encoded, if known
     * @param drmAssetId provided by the DRM service
     * @param drmRecord record which includes the {@link DrmStoredRights} to be persisted
     * @param playbackToken optional playback token
     */
    public DrmPersistenceInfo(
            @Nonnull final String asin,
            @Nonnull final String ownerId,
            @Nonnull final Optional<Boolean> isDash,
            @Nonnull final String drmAssetId,
            @Nonnull final Optional<DrmRecord> drmRecord,
            @Nullable final String playbackToken) {
        // Asin, asset id and owner id must each be non-null and non-empty, otherwise
        // IllegalArgumentException is thrown. The asin is checked first, so the message names the
        // first bad value.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(asin), "null or empty asin");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId), "null or empty drmAssetId");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(ownerId), "null or empty ownerId");
        mAsin = asin;
        mOwnerId = ownerId;
        mDrmAssetId = drmAssetId;
        // The Optionals must be non-null themselves; an unknown value is passed as
        // Optional.absent().
        mIsDash = Preconditions.checkNotNull(isDash, "isDash");
        mDrmRecord = Preconditions.checkNotNull(drmRecord, "drmRecord");
        // The playback token is the only field left unchecked; null and empty are both kept as
        // given.
        mPlaybackToken = playbackToken;
    }

    @Nonnull
    public String getAsin() {
        return mAsin;
    }

    @Nonnull
    public String getOwnerId() {
        return mOwnerId;
    }

    /** @return whether the content is DASH, if known */
    @Nonnull
    public Optional<Boolean> isDash() {
        return mIsDash;
    }

    @Nonnull
    public String getDrmAssetId() {
        return mDrmAssetId;
    }

    @Nonnull
    public Optional<DrmRecord> getDrmRecord() {
        return mDrmRecord;
    }

    @Nullable
    public String getPlaybackToken() {
        return mPlaybackToken;
    }

    @Override
    public String toString() {
        // Only the owner and asset id go through DLog.maskString. An absent isDash or record, or a
        // null token, is dropped by omitNullValues.
        return MoreObjects.toStringHelper("")
            .omitNullValues()
            .add("titleId", mAsin)
            .add("owner", DLog.maskString(mOwnerId))
            .add("isDash", mIsDash.orNull())
            .add("assetId", DLog.maskString(mDrmAssetId))
            .add("record", mDrmRecord.orNull())
            .add("playbackToken", mPlaybackToken)
            .toString();
    }
}
