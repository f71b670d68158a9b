package com.amazon.avod.qos.model;

import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Information about the video for which a log event is being sent.
 */
public class QosClientContext {
    private final String mUserWatchSessionId;
    private final VideoSpecification mVideoSpec;
    private final boolean mIsTitleOwned;
    private final boolean mIsPlayback;

    private QosClientContext(@Nonnull final String userWatchSessionId,
                             @Nonnull final VideoSpecification videoSpec,
                             final boolean isTitleOwned,
                             final boolean isPlayback) {
        // A null session ID or spec throws at construction, so the getters can promise non-null.
        mUserWatchSessionId = Preconditions.checkNotNull(userWatchSessionId);
        mVideoSpec = Preconditions.checkNotNull(videoSpec);
        mIsTitleOwned = isTitleOwned;
        mIsPlayback = isPlayback;
    }

    /**
     * The session ID of the current playback.
     *
     * @return A non-null string.
     */
    @Nonnull
    public String getUserWatchSessionId() {
        return mUserWatchSessionId;
    }

    /**
     * The video specification containing the title ID, URL, etc.
     *
     * @return A non-null video specification.
     */
    @Nonnull
    public VideoSpecification getVideoSpec() {
        return mVideoSpec;
    }

    /**
     * Returns the video name that uniquely identifies the video, or null if the video is not
     * identified by an ASIN.
     */
    public String getUniqueVideoName() {
        // The mime type must match exactly, case included. Any other type returns null. A null
        // mime type throws here.
        if (!mVideoSpec.getMimeType().equals("video/aiv-asin")) {
            return null;
        }

        // Only titles identified by ASIN get a name: the title ID, plus "-T" for trailers. For
        // example, title ID "B00X" gives "B00X-T" for its trailer and "B00X" for the main title.
        return String.format("%s%s", mVideoSpec.getTitleId(), mVideoSpec.isTrailer() ? "-T" : "");
    }

    /**
     * True if the title is owned by the user.
     *
     * @return True if the title is owned.
     */
    public boolean isTitleOwned() {
        return mIsTitleOwned;
    }

    /**
     * @return True if playing back, false if downloading.
     */
    public boolean isPlayback() {
        return mIsPlayback;
    }

    /**
     * Create a client context for the given playback.
     *
     * @param userWatchSessionId The session ID of the current playback.
     * @param videoSpec The video specification for the playback.
     * @return Non-null QoS client context.
     */
    public static QosClientContext forPlayback(@Nonnull final String userWatchSessionId,
            @Nonnull final VideoSpecification videoSpec) {
        // Ownership is inferred from the trailer flag alone. A trailer is never reported as owned,
        // and every non-trailer always is.
        return new QosClientContext(userWatchSessionId, videoSpec, !videoSpec.isTrailer(), true);
    }

    /**
     * Create a client context for the given video to be downloaded.  The session ID will be a UUID.
     *
     * @param videoSpec The video specification for the playback.
     * @return Non-null QoS client context.
     */
    public static QosClientContext forContentDownload(@Nonnull final VideoSpecification videoSpec) {
        // Each call draws a new random session ID, so two downloads of the same video never share
        // one.
        return new QosClientContext(UUID.randomUUID().toString(), videoSpec, !videoSpec.isTrailer(),
                false);
    }
}
