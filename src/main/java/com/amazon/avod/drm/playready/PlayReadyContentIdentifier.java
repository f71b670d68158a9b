package com.amazon.avod.drm.playready;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Identifies the PlayReady content a license is requested for: the title id and the PlayReady
 * header carried by the title's DRM asset id (a Base64 PlayReady header).
 */
public class PlayReadyContentIdentifier {
    private final String mTitleId;
    private final PlayReadyHeader mHeader;

    private PlayReadyContentIdentifier(@Nonnull final String titleId, @Nullable final PlayReadyHeader header) {
        mTitleId = checkNotNull(titleId, "titleId");
        mHeader = header;
    }

    /**
     * @param titleId the title the license is for
     * @param drmAssetId the Base64 PlayReady header of the title; the header is null if it cannot be parsed
     */
    @Nonnull
    public static PlayReadyContentIdentifier createUsingTitleIdAndDrmAssetId(@Nonnull final String titleId,
            @Nonnull final String drmAssetId) {
        checkNotNull(drmAssetId, "drmAssetId");
        return new PlayReadyContentIdentifier(titleId, PlayReadyHeader.fromBase64(drmAssetId));
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nullable
    public PlayReadyHeader getHeader() {
        return mHeader;
    }

    /**
     * @return the header's key id as a URL safe string, or null without a header
     */
    @Nullable
    public String getKeyId() {
        return mHeader == null ? null : mHeader.getKeyIDAsString();
    }

    /**
     * @return the header's key id in Base64, or null without a header
     */
    @Nullable
    public String getKeyIdBase64() {
        return mHeader == null ? null : mHeader.getKeyIDAsBase64();
    }

    @Override
    public String toString() {
        return String.format("PlayReadyContentIdentifier[titleId=%s, keyId=%s]", mTitleId, getKeyId());
    }
}
