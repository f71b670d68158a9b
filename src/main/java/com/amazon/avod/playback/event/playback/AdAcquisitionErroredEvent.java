/*
 * Carries what is known about a failed ad asset download: the request, the exception that caused
 * the failure, the download statistics and an optional consumption id. Values are set once in the
 * constructor and read back through getters.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports an error during download of an ad asset.
 */
public class AdAcquisitionErroredEvent {

    @Nonnull private final DownloadRequest mRequest;
    @Nonnull private final Exception mFailureCause;
    @Nonnull private final DownloadStatistics mStatistics;
    @Nullable private final String mConsumptionId;

    /**
     * Request, failure cause and statistics must be non-null, or Preconditions throws a
     * NullPointerException with the argument name; only consumptionId may be null.
     */
    public AdAcquisitionErroredEvent(@Nonnull final DownloadRequest request, @Nonnull final Exception failureCause,
            @Nonnull final DownloadStatistics statistics, @Nullable final String consumptionId) {
        mRequest = Preconditions.checkNotNull(request, "request");
        mFailureCause = Preconditions.checkNotNull(failureCause, "failureCause");
        mStatistics = Preconditions.checkNotNull(statistics, "statistics");
        mConsumptionId = consumptionId;
    }

    public DownloadRequest getRequest() {
        return mRequest;
    }

    public Exception getFailureCause() {
        return mFailureCause;
    }

    public DownloadStatistics getStatistics() {
        return mStatistics;
    }

    @Nullable public String getConsumptionId() {
        return mConsumptionId;
    }
}
