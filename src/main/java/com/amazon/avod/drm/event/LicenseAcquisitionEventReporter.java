package com.amazon.avod.drm.event;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface defining the behaviors of DRM issue reporters.
 */
public interface LicenseAcquisitionEventReporter {
    /**
     * Log that we started a licensing request
     *
     * @param isOffline indicates whether the request is for playback (false) or download (true)
     * @param dashDrmSystemID string ID used to differentiate Dash DrmTypes
     */
    void reportLicensingStart(final boolean isOffline, final String dashDrmSystemID);

    /**
     * Log a successful licensing request result
     *
     * @param dashDrmSystemID string ID used to differentiate Dash DrmTypes
     */
    void reportLicensingSuccess(@Nonnull final String dashDrmSystemID);

    /**
     * Log an error during PlayReady licensing
     *
     * @param dashDrmSystemID string ID used to differentiate Dash DrmTypes
     * @param errorMessage the error message
     */
    void reportLicensingError(@Nonnull final String dashDrmSystemID, @Nonnull final String errorMessage);

    /**
     * Log an error during PlayReady licensing
     *
     * @param dashDrmSystemID string ID used to differentiate Dash DrmTypes
     * @param errorMessage the error message
     * @param cdnURL the URL that the error occurred while requesting a license from.
     */
    void reportLicensingError(@Nonnull final String dashDrmSystemID, @Nonnull final String errorMessage, @Nullable final URL cdnURL);

    /**
     * Log that the licensing request finished. This should be logged for both successful and failed attempts; failures should be accompanied by calls to
     * {@link #reportLicensingError(String, String, URL)}.
     *
     * @param successful whether or not the response was successful
     * @param statistics the statistics of the License Transfer
     * @param retryAttempts the number of times that the License Transfer was retried
     * @param isOffline whether the current request is for playback (false) or download (true)
     * @param dashDrmSystemID string ID used to differentiate Dash DrmTypes
     * @param drmReason the DRM reason
     */
    void reportQOS2LicenseAcquisition(final boolean successful,
                                      @Nonnull final DownloadStatistics statistics,
                                      final int retryAttempts,
                                      final boolean isOffline,
                                      @Nullable final String dashDrmSystemID,
                                      @Nullable final String drmReason);

}
