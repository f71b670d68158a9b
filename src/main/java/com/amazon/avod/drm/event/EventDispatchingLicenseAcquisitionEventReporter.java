package com.amazon.avod.drm.event;

import com.amazon.avod.content.event.DrmLicenseDownloadEvent;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.google.common.base.Preconditions;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of the {@link LicenseAcquisitionEventReporter} interface backed by a {@link EventDispatcher}
 */
public class EventDispatchingLicenseAcquisitionEventReporter implements LicenseAcquisitionEventReporter {
    /**
     * A factory class that generates {@link LicenseAcquisitionEventReporter} instances that are backed by a {@link EventDispatcher}
     */
    public static class Factory {
        /**
         * Private, so code outside this file obtains reporters only through the shared FACTORY.
         */
        private Factory() {
            // no-op
        }

        /**
         * Creates a new Event Dispatching Reporter
         * @param eventTransport the {@link EventDispatcher} that will receive this instance's events
         * @return an instance of the enclosing class
         */
        public @Nonnull LicenseAcquisitionEventReporter newEventReporter(@Nonnull final EventDispatcher eventTransport) {
            return new EventDispatchingLicenseAcquisitionEventReporter(eventTransport);
        }
    }

    /**
     * A factory instance for generating new event reporters
     */
    public static Factory FACTORY = new Factory();

    private final EventDispatcher mEventTransport;

    /**
     * The only constructor for this class. It is purposely hidden from the public so that users are forced to use the {@link Factory} to generate new instances
     * @param eventTransport The non-null {@link EventDispatcher} to use
     */
    EventDispatchingLicenseAcquisitionEventReporter(@Nonnull final EventDispatcher eventTransport) {
        // Fails fast with a NullPointerException at construction, so the report methods can post
        // without checking the transport.
        mEventTransport = Preconditions.checkNotNull(eventTransport, "dispatcher");
    }

    @Override
    public void reportLicensingStart(final boolean offline, final String notes) {
        // notes is not null-checked here, unlike the success and error paths, and is passed into
        // the start event as given.
        mEventTransport.postEvent(new LicenseAcquisitionStartEvent(offline, notes));
    }

    @Override
    public void reportLicensingSuccess(@Nonnull final String notes) {
        Preconditions.checkNotNull(notes, "notes");
        mEventTransport.postEvent(new LicenseAcquisitionEndEvent(notes));
    }

    @Override
    public void reportLicensingError(@Nonnull final String notes, @Nonnull final String errorMessage) {
        // Delegates with a null CDN URL so both overloads post the same error event and share one
        // set of null checks.
        reportLicensingError(notes, errorMessage, null);
    }

    @Override
    public void reportLicensingError(@Nonnull final String notes,
                                     @Nonnull final String errorMessage,
                                     @Nullable final URL cdnURL) {
        Preconditions.checkNotNull(notes, "notes");
        Preconditions.checkNotNull(errorMessage, "errorMessage");
        mEventTransport.postEvent(new LicenseAcquisitionErrorEvent(notes, errorMessage, cdnURL));
    }

    @Override
    public void reportQOS2LicenseAcquisition(final boolean success,
                                             @Nonnull final DownloadStatistics licenseDownloadStatistics,
                                             final int retryCount,
                                             final boolean isOffline,
                                             @Nullable final String currentStateName,
                                             @Nullable final String drmReason) {
        // The event constructor takes drmReason before isOffline and currentStateName, an order
        // that differs from this method's parameters. Keep the positions in step when either
        // signature changes.
        mEventTransport.postEvent(new DrmLicenseDownloadEvent(success, licenseDownloadStatistics, retryCount, drmReason, isOffline, currentStateName));
    }
}
