package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.retry.RetriableCall;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Chooses the content URL (CDN / URL set) a content session downloads from, and switches it on
 * failures, on a drop in quality of experience, or on request.
 */
public interface ContentUrlSelector {
    @Nonnull
    ContentUrl getCurrentContentUrl();

    void manuallyTriggerFailover(FailoverType failoverType, long offsetMillis);

    void notifyDownloadSuccess(@Nullable DownloadStatistics downloadStatistics);

    void notifyQoeDecrease(@Nonnull ContentUrl contentUrl, long offsetMillis);

    /**
     * @return whether the failed download should be retried (on the URL now current) or not.
     */
    RetriableCall.RetryCode notifyDownloadFailure(@Nonnull ContentException failureCause, @Nonnull ContentUrl contentUrl,
            int requestAttemptCount, long offsetMillis, boolean requestUrlSetSwitch, @Nullable String downloadReason,
            @Nullable DownloadStatistics downloadStatistics, @Nonnull DownloadType downloadType);

    void setContentUrlSwitchingPolicy(@Nonnull ContentUrlSwitchingPolicy switchingPolicy);
}
