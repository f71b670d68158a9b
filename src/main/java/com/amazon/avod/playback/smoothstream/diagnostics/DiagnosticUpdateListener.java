package com.amazon.avod.playback.smoothstream.diagnostics;

/**
 * A diagnostics view told each time the collector's data has changed.
 */
public interface DiagnosticUpdateListener {
    void diagnosticDataUpdated(DiagnosticDataCollector collector);
}
