/*
 * Immutable record that pairs a DRM scheme and renderer scheme with stored rights, an optional
 * offline key id, an optional error code and a last-refresh time. Its three static factories all
 * build through one private constructor, which rejects inconsistent combinations. A missing
 * license must carry an error code and no key id, and a present license on MEDIACODEC_MEDIADRM
 * must carry a key id. Equality ignores the refresh time.
 */
package com.amazon.avod.drm.db;

import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds contextual information about the state of an (aspect of) asset's {@link DrmStoredRights}.
 * This will always include the expected Scheme type for the renderer that should be used, however
 * a license may or may not always be available.
 */
public class DrmRecord {
    /**
     * Zero is the refresh time that getLastLicenseRefreshSecs documents as unknown;
     * forMissingRights always uses it.
     */
    public static final long NO_LICENSE_REFRESH_TIMESTAMP = 0;

    private final DrmScheme mDrmScheme;
    private final RendererSchemeType mRendererSchemeType;
    private final String mOfflineKeyId;
    private final DrmStoredRights mDrmStoredRights;
    private final MediaErrorCode mMediaErrorCode;
    private final long mLastLicenseRefreshSecs;

    @Nonnull
    public static DrmRecord forRightsWithExpiryCheck(
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nullable final String offlineKeyId,
            @Nonnull final DrmStoredRights drmStoredRights,
            @Nonnegative final long lastLicenseRefreshSecs) {
        // The error code is chosen once, at creation. Fixed-period rights whose expiry has already
        // passed get LICENSE_EXPIRED, while eternal rights get null. The record is not updated if
        // the license expires later.
        return new DrmRecord(
            drmScheme,
            rendererSchemeType,
            offlineKeyId,
            drmStoredRights,
            drmStoredRights.isExpired() ? DrmErrorCode.LICENSE_EXPIRED : null,
            lastLicenseRefreshSecs);
    }

    @Nonnull
    public static DrmRecord forMissingRights(
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nonnull final MediaErrorCode errorCode) {
        // Builds missing-rights records with no key id and refresh time 0, which satisfies both
        // missing-license checks in the constructor.
        return new DrmRecord(
                drmScheme,
                rendererSchemeType,
                null,
                DrmStoredRights.newMissingLicense(),
                errorCode,
                NO_LICENSE_REFRESH_TIMESTAMP);
    }

    /**
     * Intended for restoring a record from persisted data.
     */
    @Nonnull
    public static DrmRecord fromPersistedData(
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nullable final String offlineKeyId,
            @Nonnull final DrmStoredRights drmStoredRights,
            @Nullable final MediaErrorCode mediaErrorCode,
            @Nonnegative final long lastLicenseRefreshSecs) {
        // Passes the stored error code through as given, without re-checking expiry.
        return new DrmRecord(
                drmScheme,
                rendererSchemeType,
                offlineKeyId,
                drmStoredRights,
                mediaErrorCode,
                lastLicenseRefreshSecs);
    }

    private DrmRecord(
        @Nonnull final DrmScheme drmScheme,
        @Nonnull final RendererSchemeType rendererSchemeType,
        @Nullable final String offlineKeyId,
        @Nonnull final DrmStoredRights drmStoredRights,
        @Nullable final MediaErrorCode mediaErrorCode,
        @Nonnegative final long lastLicenseRefreshSecs) {
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        mOfflineKeyId = offlineKeyId;
        mDrmStoredRights = Preconditions.checkNotNull(drmStoredRights, "drmStoredRights");
        mMediaErrorCode = mediaErrorCode;
        mLastLicenseRefreshSecs = Preconditions2.checkNonNegativeWeakly(lastLicenseRefreshSecs, 0, "lastLicenseRefreshSecs");

        // A missing license needs an error code that explains why it is missing.
        if (mDrmStoredRights.isMissing()) {
            Preconditions.checkArgument(mMediaErrorCode != null, "mediaErrorCode is required when license is missing");
        }

        // Key-id rules depend on the rights and the renderer. Missing rights must have a null or
        // empty key id. A present license on MEDIACODEC_MEDIADRM needs a non-empty key id,
        // otherwise IllegalArgumentException is thrown. Expired rights count as present, so they
        // still need the key id.
        if (mDrmStoredRights.isMissing()) {
            Preconditions.checkArgument(Strings.isNullOrEmpty(mOfflineKeyId), "offlineKeyId has no meaning when license is missing");
        } else {
            if (mRendererSchemeType == RendererSchemeType.MEDIACODEC_MEDIADRM) {
                Preconditions.checkArgument(!Strings.isNullOrEmpty(mOfflineKeyId), "offlineKeyId cannot be absent with a valid license when using %s", mRendererSchemeType);
            } else {
                Preconditions2.checkArgumentWeakly(Strings.isNullOrEmpty(mOfflineKeyId), "offlineKeyId not usable with %s", mRendererSchemeType);
            }
        }
    }

    @Nonnull
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }

    @Nonnull
    public RendererSchemeType getRendererSchemeType() {
        return mRendererSchemeType;
    }

    @Nullable
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    @Nonnull
    public DrmStoredRights getDrmStoredRights() {
        return mDrmStoredRights;
    }

    @Nullable
    public MediaErrorCode getErrorCode() {
        return mMediaErrorCode;
    }

    /**
     * @return time (since epoch, seconds) of the last license refresh.
     * <br> A value of '0' means it is unknown.
     */
    @Nonnegative
    public long getLastLicenseRefreshSecs() {
        return mLastLicenseRefreshSecs;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DrmRecord that = (DrmRecord) o;
        // The refresh time is left out here and in hashCode, so records that differ only in
        // refresh time are equal and hash alike.
        return Objects.equal(mDrmScheme, that.mDrmScheme) &&
                Objects.equal(mRendererSchemeType, that.mRendererSchemeType) &&
                Objects.equal(mOfflineKeyId, that.mOfflineKeyId) &&
                Objects.equal(mDrmStoredRights, that.mDrmStoredRights) &&
                Objects.equal(mMediaErrorCode, that.mMediaErrorCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mDrmScheme, mRendererSchemeType, mOfflineKeyId, mDrmStoredRights, mMediaErrorCode);
    }

    @Override
    public String toString() {
        // The key id is masked, and a null error code is omitted from the output.
        return MoreObjects.toStringHelper("")
             .omitNullValues()
             .add("drmScheme", mDrmScheme)
             .add("rendererScheme", mRendererSchemeType)
             .add("offlineKeyId", DLog.maskString(mOfflineKeyId))
             .add("error", mMediaErrorCode)
             .add("drmRights", mDrmStoredRights)
             .toString();
    }

    @Nonnull
    public String toQosNote() {
        // Combines the two schemes into one "scheme/renderer" entry, then appends the rights' own
        // QoS note as an unlabelled value.
        return MoreObjects.toStringHelper("")
             .omitNullValues()
             .add("scheme", mDrmScheme + "/" + mRendererSchemeType)
             .add("keyId", DLog.maskString(mOfflineKeyId))
             .add("error", mMediaErrorCode)
             .addValue(mDrmStoredRights.toQosNote())
             .toString();
    }
}
