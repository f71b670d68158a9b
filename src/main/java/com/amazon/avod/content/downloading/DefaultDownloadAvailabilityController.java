/*
 * Permits secondary downloads unconditionally: each buffer-size callback re-enables them on the
 * download service and reports true, whatever the buffer fullness.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.media.downloadservice.DownloadService;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class DefaultDownloadAvailabilityController implements DownloadAvailabilityController {
    @Override
    public boolean onBufferSizeChange(@Nonnull final DownloadService downloadService,
                               final long bufferFullnessNanos,
                               final boolean bufferingAfterSeek) {
        Preconditions.checkNotNull(downloadService, "downloadService");
        // Runs on every callback rather than only on a change, since nothing is tracked; the seek
        // flag is passed through unchanged.
        downloadService.enableSecondaryDownloads(secondaryDownloadsAllowed(), bufferingAfterSeek);
        return secondaryDownloadsAllowed();
    }

    @Override
    public boolean secondaryDownloadsAllowed() { return true; }
}
