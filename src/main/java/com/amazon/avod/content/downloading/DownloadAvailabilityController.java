package com.amazon.avod.content.downloading;

import com.amazon.avod.media.downloadservice.DownloadService;

import javax.annotation.Nonnull;

/**
 * Controls whether secondary content requests are allowed (based on domain specific heuristic)
 */
public interface DownloadAvailabilityController {
    /**
     * Callback when the buffer size changes.
     * @param downloadService download service
     * @param bufferFullnessNanos buffer fullness in nanoseconds
     * @param bufferingAfterSeek true if buffering after seek, false otherwise
     * @return true if secondary downloads are allowed after processing callback, false otherwise
     */
    boolean onBufferSizeChange(@Nonnull DownloadService downloadService,
                               long bufferFullnessNanos,
                               boolean bufferingAfterSeek);

    /**
     * Returns true if secondary downloads are allowed, else false.
     * @return True if allowed, else false
     */
    boolean secondaryDownloadsAllowed();
}
