/*
 * A cache key for one PlayerResources lookup. It holds a title id, a video material type, an
 * optional audio track id and an optional playback token, and passes a request priority to the
 * PrioritizedRequest base. The request name is built once in the constructor from the title and
 * audio track only, so the material type and the playback token never appear in it.
 */
package com.amazon.avod.media.service.cache;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.cache.PrioritizedRequest;
import com.amazon.avod.http.RequestPriority;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cache request object holding identifying data for the PlayerResources data
 */
public class PlayerResourcesCacheRequest extends PrioritizedRequest {
    
    /**
     * Used in the request name instead of a null audio track id.
     */
    private static final String DEFAULT_AUDIO_TRACK = "DEFAULT"; //$NON-NLS-1$
    private static final String REQUEST_NAME_PREFIX = "PlayerResourcesItemCache:"; //$NON-NLS-1$
    
    private final String mTitleId;
    private final VideoMaterialType mVideoMaterialType;
    @Nullable
    private final String mAudioTrackId;
    @Nullable
    private final String mPlaybackToken;
    
    private final String mRequestName;
    

    /**
     * Constructs an instance with the name for this request.
     */
    public PlayerResourcesCacheRequest(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType,
            @Nullable final String audioTrackId, @Nullable final String playbackToken) {
        // Requests built without an explicit priority get CRITICAL.
        this(titleId, videoMaterialType, audioTrackId, RequestPriority.CRITICAL, playbackToken);
    }
    
    /**
     * Constructs an instance with the name for this request and a specific priority.
     */
    public PlayerResourcesCacheRequest(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType,
            @Nullable final String audioTrackId, @Nonnull final RequestPriority requestPriority, @Nullable final String playbackToken) {
        super(requestPriority, null);

        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mVideoMaterialType = Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        mAudioTrackId = audioTrackId;
        mPlaybackToken = playbackToken;
        // Joiner puts '_' between every part, including after the prefix's colon. For example,
        // title "T1" with a null audio track gives "PlayerResourcesItemCache:_T1_DEFAULT", and
        // audio "en" gives "PlayerResourcesItemCache:_T1_en". Two requests that differ only in
        // material type or playback token therefore share a name.
        mRequestName = Joiner.on('_').join(REQUEST_NAME_PREFIX, mTitleId,
                                           (mAudioTrackId == null) ? DEFAULT_AUDIO_TRACK : mAudioTrackId);
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public VideoMaterialType getVideoMaterialType() {
        return mVideoMaterialType;
    }

    @Nullable
    public String getAudioTrackId() {
        return mAudioTrackId;
    }

    @Nullable
    public String getPlaybackToken() {
        return mPlaybackToken;
    }

    @Nonnull
    @Override
    public PlayerResourcesCacheRequest recreateWithPriority(@Nonnull final RequestPriority requestPriority) {
        Preconditions.checkNotNull(requestPriority, "requestPriority");
        // Carries over every identifying field, so the copy differs from this request only in
        // priority.
        return new PlayerResourcesCacheRequest(mTitleId, mVideoMaterialType, mAudioTrackId, requestPriority, mPlaybackToken);
    }

    @Nonnull
    @Override
    public String getRequestName() {
        return mRequestName;
    }

    @Nonnull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                                          .add("titleId", mTitleId)
                                          .add("videoMaterialType", mVideoMaterialType)
                                          .add("mAudioTrackId", mAudioTrackId)
                                          .add("mPlaybackToken", mPlaybackToken)
                                          .toString();
    }
}
