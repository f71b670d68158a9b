/*
 * Carries the request and statistics of a finished ad asset download, plus an optional consumption
 * id, to whoever receives the event; it only stores these values and exposes them through getters.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports the download statistics of an ad asset.
 */
public class AdAcquisitionDownloadedEvent {
    
    @Nonnull private final DownloadRequest mRequest;
    @Nonnull private final DownloadStatistics mStatistics;
    @Nullable private String mConsumptionId;
    
    /**
     * Request and statistics are null-checked and fail fast with a NullPointerException naming the
     * argument; consumptionId may be null and is stored as given.
     */
    public AdAcquisitionDownloadedEvent(@Nonnull final DownloadRequest request, @Nonnull final DownloadStatistics statistics, @Nullable final String consumptionId) {
        mRequest = Preconditions.checkNotNull(request, "request");
        mStatistics = Preconditions.checkNotNull(statistics, "statistics");
        mConsumptionId = consumptionId;
    }

    public DownloadRequest getRequest() {
        return mRequest;
    }

    public DownloadStatistics getStatistics() {
        return mStatistics;
    }

    @Nullable public String getConsumptionId() {
        return mConsumptionId;
    }
}
