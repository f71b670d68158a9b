package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.identity.User;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable cache key. Two requests address the same cache entry only when all five fields match,
 * so the same title for another user, consumption type or X-Ray mode gets its own entry.
 */
public class PlaybackCacheRequest {

    /**
     * TitleId of the playback asset.
     */
    private final String mTitleId;

    /**
     * {@link User} initiating the playback request.
     */
    private final User mUser;

    /**
     * Material type of the asset (Feature, Trailer, LiveStreaming, ...)
     */
    private final VideoMaterialType mVideoMaterialType;

    /**
     * Type of consumption Streaming/Download
     */
    private final ConsumptionType mConsumptionType;

    /**
     * X-Ray playback mode
     */
    private final XRayPlaybackMode mXRayPlaybackMode;

    /**
     * @param titleId The titleId of the playback asset. Cannot be null.
     * @param videoMaterialType The VideoMaterialType of the asset. Cannot be null.
     * @param user The {@link User} initiating the playback request. Cannot be null.
     * @param consumptionType The type of consumption (Streaming / Download)
     * @param xRayPlaybackMode the x-ray playback mode when x-ray is being used
     */
    public PlaybackCacheRequest(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType,
            @Nonnull final User user, @Nonnull final ConsumptionType consumptionType, @Nonnull final XRayPlaybackMode xRayPlaybackMode) {
        // Every field is checked here, so equals and hashCode can call methods on them without
        // null checks.
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mUser = Preconditions.checkNotNull(user, "user");
        mVideoMaterialType = Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        mConsumptionType = Preconditions.checkNotNull(consumptionType, "consumptionType");
        mXRayPlaybackMode = Preconditions.checkNotNull(xRayPlaybackMode, "xrayPlaybackMode");
    }

    @Nonnull
    public String getTitleId() { return mTitleId; }

    @Nonnull
    public User getUser() { return mUser; }

    @Nonnull
    public VideoMaterialType getVideoMaterialType() {
        return mVideoMaterialType;
    }

    @Nonnull
    public ConsumptionType getConsumptionType() {
        return mConsumptionType;
    }

    @Nonnull
    public XRayPlaybackMode getXRayPlaybackMode() {
        return mXRayPlaybackMode;
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        // A null argument also fails instanceof, so equals(null) returns false.
        if (!(other instanceof PlaybackCacheRequest)) {
            return false;
        }

        final PlaybackCacheRequest otherRequest = (PlaybackCacheRequest) other;

        return this.getTitleId().equals(otherRequest.getTitleId())
                && this.getVideoMaterialType().equals(otherRequest.getVideoMaterialType())
                && this.getUser().equals(otherRequest.getUser())
                && this.getConsumptionType().equals(otherRequest.getConsumptionType())
                && this.getXRayPlaybackMode().equals(otherRequest.getXRayPlaybackMode());
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares; add or remove a field in both places
        // together, or equal keys could land in different hash buckets.
        return Objects.hashCode(
                this.getTitleId(),
                this.getVideoMaterialType(),
                this.getUser(),
                this.getConsumptionType(),
                this.getXRayPlaybackMode());
    }

    @Override
    public String toString() {
        // The user is left out of this string even though it is part of equality.
        return MoreObjects.toStringHelper(this)
                .add("titleId", mTitleId)
                .add("videoMaterialType", mVideoMaterialType)
                .add("consumptionType", mConsumptionType.getValue())
                .add("xrayPlaybackMode", mXRayPlaybackMode.getValue())
                .toString();
    }
}
