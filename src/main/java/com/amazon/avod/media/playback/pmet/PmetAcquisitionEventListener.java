/*
 * Subscribes itself to a content event bus and turns each DRM licence download event into one Pmet
 * counter increment named LicenseAcquisition, tagged Success or Failure from the event's outcome.
 * Events reach it only between initialize, which registers it with the bus, and terminate, which
 * unregisters it.
 */
package com.amazon.avod.media.playback.pmet;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.DrmLicenseDownloadEvent;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * Counts the DRM licence acquisitions of a playback session in Pmet, by outcome, from the
 * session's content event bus, between {@link #initialize()} and {@link #terminate()}.
 */
public class PmetAcquisitionEventListener {
    private static final String LICENSE_ACQUISITION_METRIC = "LicenseAcquisition";

    private final ContentManagementEventBus mEventBus;

    public PmetAcquisitionEventListener(@Nonnull final ContentManagementEventBus eventBus) {
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
    }

    public void initialize() {
        mEventBus.registerEventBusHandler(this);
    }

    public void terminate() {
        mEventBus.unregisterEventBusHandler(this);
    }

    @Subscribe
    public void handleDrmLicenseDownloadEvent(@Nonnull final DrmLicenseDownloadEvent event) {
        // Example: a failed download reports the LicenseAcquisition counter with the names Failure
        // and Counter.
        Profiler.reportCounterMetric(new SimpleCounterMetric(LICENSE_ACQUISITION_METRIC,
                ImmutableList.of(event.isSuccess() ? "Success" : "Failure", "Counter")));
    }
}
