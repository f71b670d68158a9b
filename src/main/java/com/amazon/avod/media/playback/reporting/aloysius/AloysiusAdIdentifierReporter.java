package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.playback.event.playback.AdTrackingAuditPingEvent;

import javax.annotation.Nonnull;

/**
 * Reports the identifiers of the ads played (the audit pings of live ad tracking) to Aloysius.
 */
public interface AloysiusAdIdentifierReporter {
    void onAdTrackingAuditPingEvent(@Nonnull AdTrackingAuditPingEvent event);
}
