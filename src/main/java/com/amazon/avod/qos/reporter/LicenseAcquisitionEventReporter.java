package com.amazon.avod.qos.reporter;

import com.amazon.avod.qos.reporter.internal.EventReporterBase;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;

import javax.annotation.Nonnull;

/**
 * The licence acquisition reporter of a playback or download's QoS reporters; it shares their
 * {@link com.amazon.avod.qos.model.internal.ReporterContext} and sender.
 */
public class LicenseAcquisitionEventReporter extends EventReporterBase {
    public LicenseAcquisitionEventReporter(@Nonnull final QoSMetricEventSender sender) {
        super(sender);
    }
}
