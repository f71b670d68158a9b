/*
 * Reports the outcome of fetching a VAST manifest from a given URL. The download statistics and
 * URL are always present, while the consumption id and a BoltException are optional. A null
 * exception field is how a receiver can tell that no exception was attached.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports the details of downloading the vast manifest for an ad break.
 */
public class AdVastManifestDownloadedEvent {

    @Nonnull private DownloadStatistics mDownloadStatistics;
    @Nullable private String mConsumptionId;
    @Nonnull private String mUrl;
    /**
     * Null when no exception is attached, so receivers must check it before use.
     */
    @Nullable private BoltException mException;

    /**
     * Statistics and URL are null-checked in that order, so when both are null the
     * NullPointerException names downloadStatistics.
     */
    public AdVastManifestDownloadedEvent(@Nonnull DownloadStatistics downloadStatistics,
                                         @Nullable String consumptionId,
                                         @Nonnull String url,
                                         @Nullable BoltException exception) {
        mDownloadStatistics = Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
        mConsumptionId = consumptionId;
        mUrl = Preconditions.checkNotNull(url, "url");
        mException = exception;
    }

    @Nonnull public DownloadStatistics getDownloadStatistics() {
        return mDownloadStatistics;
    }

    @Nullable public String getConsumptionId() {
        return mConsumptionId;
    }

    @Nonnull public String getUrl() {
        return mUrl;
    }

    @Nullable public BoltException getException() {
        return mException;
    }
}
