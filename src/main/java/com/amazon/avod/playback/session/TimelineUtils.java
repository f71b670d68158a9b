package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Positions on a content session's timeline that a player may seek to or resume from.
 */
public class TimelineUtils {
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;

    public TimelineUtils() {
        this(SmoothStreamingPlaybackConfig.INSTANCE);
    }

    TimelineUtils(@Nonnull final SmoothStreamingPlaybackConfig playbackConfig) {
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
    }

    /**
     * @return the last time of the content that is available, which is as far as a seek can go.
     */
    @Nonnull
    public TimeSpan getLastSeekablePosition(@Nonnull final ContentSession contentSession) {
        Preconditions.checkNotNull(contentSession, "contentSession");
        return contentSession.getLastAvailableTime();
    }

    /**
     * @return the last position that playback can resume from: it needs the cache required for a
     *         resume before the end of the available content, so it is that far before it (never
     *         before zero).
     */
    @Nonnull
    public TimeSpan getLastResumablePosition(@Nonnull final ContentSession contentSession) {
        final TimeSpan lastSeekable = getLastSeekablePosition(contentSession);
        final TimeSpan requiredCache = mPlaybackConfig.getRequiredCacheSizeForResume(null);
        return lastSeekable.greaterThan(requiredCache) ? TimeSpan.difference(lastSeekable, requiredCache) : TimeSpan.ZERO;
    }
}
