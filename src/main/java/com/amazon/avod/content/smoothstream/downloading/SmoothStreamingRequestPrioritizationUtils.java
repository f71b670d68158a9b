package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Priorities of a content session's downloads: sessions that play now (streaming, progressive playback) download
 * in the primary tier, caching and user downloads in the background tier. Within a tier a manifest goes first,
 * then fragments by how close they are to the play position (earlier fragments first).
 */
public class SmoothStreamingRequestPrioritizationUtils {
    private static final int MANIFEST_PRIORITY = Integer.MAX_VALUE;
    private static final long UNKNOWN_SIZE_BYTES = 0;

    public SmoothStreamingRequestPrioritizationUtils(@Nonnull final SmoothStreamingPlaybackConfig playbackConfig) {
        Preconditions.checkNotNull(playbackConfig, "playbackConfig");
    }

    @Nonnull
    public DownloadRequestPriority computeManifestPriority(@Nonnull final ContentSessionType sessionType) {
        return new DownloadRequestPriority(getTier(sessionType), MANIFEST_PRIORITY, UNKNOWN_SIZE_BYTES);
    }

    @Nonnull
    public DownloadRequestPriority computeFragmentPriority(@Nonnull final ContentSessionType sessionType,
                                                           @Nonnull final SmoothStreamingURI fragmentUri,
                                                           final long playPositionNanos) {
        final long distanceMillis = TimeUnit.NANOSECONDS.toMillis(
                Math.abs(fragmentUri.getPresentationTimeInNanos() - playPositionNanos));
        final int priority = (int) (MANIFEST_PRIORITY - 1 - Math.min(distanceMillis, MANIFEST_PRIORITY - 1L));
        return new DownloadRequestPriority(getTier(sessionType), priority, UNKNOWN_SIZE_BYTES);
    }

    @Nonnull
    private static PriorityTier getTier(@Nonnull final ContentSessionType sessionType) {
        switch (Preconditions.checkNotNull(sessionType, "sessionType")) {
            case STREAMING:
            case PROGRESSIVE_PLAYBACK:
                return PriorityTier.PRIMARY;
            default:
                return PriorityTier.BACKGROUND;
        }
    }
}
