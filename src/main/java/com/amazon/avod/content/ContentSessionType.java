package com.amazon.avod.content;

import javax.annotation.Nonnull;

/**
 * Defines the session purpose for a {@link ContentSession}. This is used to help distinguish
 * streaming sessions from downloading sessions or other specialized use cases.
 */
public enum ContentSessionType {
    /**
     * A session where content is being streamed.
     */
    STREAMING("streaming", false),

    /**
     * A session where content might be stored on disk.
     */
    DOWNLOAD("downloading", true),

    /**
     * A session for the live cache.
     */
    LIVE_CACHE("global_video_cache", false),

    /**
     * A session for the content cache.
     */
    CONTENT_CACHE("global_video_cache", false),

    /**
     * A session that plays back downloaded content progressively.
     */
    PROGRESSIVE_PLAYBACK("downloading", true);


    /**
     * Flag to indicate whether session type can store/keep data on disk.
     */
    private final boolean mIsDownload;

    /**
     * A {@link String} to categorize what partition of data to store under on disk for this session.
     */
    private final String mDataPartition;

    /**
     * Equal partitions are shared: LIVE_CACHE and CONTENT_CACHE write under the same partition,
     * and so do DOWNLOAD and PROGRESSIVE_PLAYBACK.
     */
    ContentSessionType(@Nonnull final String dataPartition, final boolean isDownload) {
        mDataPartition = dataPartition;
        // Only DOWNLOAD and PROGRESSIVE_PLAYBACK are created with this flag set.
        mIsDownload = isDownload;
    }

    /**
     * @return {@code true} if this {@code ContentSession} can store/keep data on disk.
     */
    public boolean isDownload() {
        return mIsDownload;
    }

    /**
     * @return the data partition to be used for persisting streams (typically a folder on disk)
     */
    @Nonnull
    public String getDataPartition() {
        return mDataPartition;
    }

    /**
     * @return TRUE if the type is Content Cache
     */
    public static boolean isCacheSession(final ContentSessionType contentSessionType) {
        // LIVE_CACHE is not counted here, even though it shares the cache partition.
        return (contentSessionType == ContentSessionType.CONTENT_CACHE);
    }

    /**
     * @return TRUE if the type is streaming or live cache
     */
    public static boolean isStreamingSession(@Nonnull final ContentSessionType contentSessionType) {
        // LIVE_CACHE counts as streaming, so both predicates are false only for DOWNLOAD and
        // PROGRESSIVE_PLAYBACK.
        return (contentSessionType == ContentSessionType.STREAMING) ||
                (contentSessionType == ContentSessionType.LIVE_CACHE);
    }

}
