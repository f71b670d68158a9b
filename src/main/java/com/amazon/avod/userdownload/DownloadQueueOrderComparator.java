package com.amazon.avod.userdownload;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

/**
 * Orders downloads as they stand in the download queue: by queue position, then by the time they
 * were queued.
 */
public class DownloadQueueOrderComparator extends Ordering<UserDownload> {
    @Override
    public int compare(final UserDownload left, final UserDownload right) {
        return ComparisonChain.start()
                .compare(left.getQueuePosition(), right.getQueuePosition())
                .compare(left.getQueueTimeMs(), right.getQueueTimeMs())
                .result();
    }
}
