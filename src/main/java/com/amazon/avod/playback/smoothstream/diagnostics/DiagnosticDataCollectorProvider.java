package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.event.PlaybackEventTransport;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Gives each playback session its diagnostics collector: one that collects when the diagnostics
 * view is available, else one that collects nothing.
 */
public class DiagnosticDataCollectorProvider {
    private final PlaybackEventTransport mPlaybackEventTransport;
    private final DiagnosticsConfig mDiagnosticsConfig;

    public DiagnosticDataCollectorProvider(@Nonnull final PlaybackEventTransport playbackEventTransport) {
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mDiagnosticsConfig = DiagnosticsConfig.getInstance();
    }

    @Nonnull
    public DiagnosticDataCollector newCollector() {
        return mDiagnosticsConfig.isDiagnosticsViewAvailable()
                ? new DefaultDiagnosticDataCollector(mPlaybackEventTransport)
                : new NoDiagnosticDataCollector();
    }
}
