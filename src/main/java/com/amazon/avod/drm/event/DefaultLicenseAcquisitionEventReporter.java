/*
 * Supplies a reporter whose every method ignores its arguments and returns at once, so code that
 * needs a non-null LicenseAcquisitionEventReporter can use it when no events should be posted.
 */
package com.amazon.avod.drm.event;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of the {@link LicenseAcquisitionEventReporter} interface that does nothing.
 */
public class DefaultLicenseAcquisitionEventReporter implements LicenseAcquisitionEventReporter {
    /**
     * This is the only instance created in the shown code, and since the class has no fields,
     * sharing it across threads needs no locking.
     */
    public static final DefaultLicenseAcquisitionEventReporter INSTANCE = new DefaultLicenseAcquisitionEventReporter();

    /**
     * Private constructor allowing this class to be used as a singleton.
     */
    private DefaultLicenseAcquisitionEventReporter() {
    }

    /**
     * The arguments are never read, so null notes cause no error here.
     */
    @Override
    public void reportLicensingStart(final boolean offline, final String notes) {
        // no-op
    }

    @Override
    public void reportLicensingSuccess(@Nonnull final String notes) {
        // no-op
    }

    @Override
    public void reportLicensingError(@Nonnull final String notes, @Nonnull final String errorMessage) {
        // no-op
    }

    /**
     * A null cdnURL is accepted, like every other argument.
     */
    @Override
    public void reportLicensingError(@Nonnull final String notes,
                                     @Nonnull final String errorMessage,
                                     @Nullable final URL cdnURL) {
        // no-op
    }

    /**
     * The statistics are dropped without being read, whereas the dispatching reporter wraps them
     * in a DrmLicenseDownloadEvent.
     */
    @Override
    public void reportQOS2LicenseAcquisition(final boolean success,
                                             @Nonnull final DownloadStatistics licenseDownloadStatistics,
                                             final int retryCount,
                                             final boolean isOffline,
                                             @Nullable final String currentStateName,
                                             @Nullable final String drmReason) {
        // no-op
    }
}
