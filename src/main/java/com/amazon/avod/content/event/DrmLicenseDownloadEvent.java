package com.amazon.avod.content.event;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This event class stores the state of download of either
 * Drm Provisioning and Licensing requests.
 */
public class DrmLicenseDownloadEvent {

    /**
     * This event carries no content or session type. The consumption ID, which may be null, is its
     * only link to a session.
     */
    private final boolean mSuccess;
    @Nonnull private DownloadStatistics mDownloadStatistics;
    private int mResponseCode;
    private boolean mIsCaching;
    @Nullable private String mUrl;
    @Nullable private String mConsumptionId;

    /**
     * Constructs a {@link DrmLicenseDownloadEvent}.
     *
     * @param isSuccess          whether the download of drm data was a success
     * @param downloadStatistics the statistics for the download
     * @param responseCode       the response code of the download request
     * @param url                the url of the request, may be null
     * @param isCaching          whether the download request was a caching event
     * @param consumptionId      the consumption ID of the session, may be null
     */
    public DrmLicenseDownloadEvent(final boolean isSuccess,
                                   @Nonnull final DownloadStatistics downloadStatistics,
                                   final int responseCode,
                                   @Nullable final String url,
                                   final boolean isCaching,
                                   @Nullable final String consumptionId) {
        mSuccess = isSuccess;
        // Statistics is the only argument checked, so getStatistics never returns null. The URL
        // and consumption ID may be null.
        mDownloadStatistics = Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
        mResponseCode = responseCode;
        mIsCaching = isCaching;
        mUrl = url;
        mConsumptionId = consumptionId;
    }

    /**
     * @return Whether the drm request was a success or a failure
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * @return url of the request. The url could be null.
     */
    @Nullable
    public String getUrl() {
        return mUrl;
    }

    /**
     * @return Whether the download request was a caching event.
     */
    public boolean isCaching() {
        return mIsCaching;
    }

    /**
    * @return The response code of the http request for this license request.
    */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * @return The download statistics for Drm provision/license download.
     */
    @Nonnull
    public DownloadStatistics getStatistics() {
        return mDownloadStatistics;
    }

    /**
     * @return consumption ID of the session, may be null.
     */
    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }
}
