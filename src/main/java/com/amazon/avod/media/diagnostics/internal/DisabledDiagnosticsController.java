/*
 * Implements DiagnosticsController as a controller that does nothing: each show or hide call is
 * empty, every visibility and compact-view query returns false, and getBandwidthScale returns
 * null. Callers can use the shared INSTANCE to get this behaviour.
 */
package com.amazon.avod.media.diagnostics.internal;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.VideoRenderingSettings;

/**
 * No-op implementation of {@link DiagnosticsController}.
 */
public class DisabledDiagnosticsController implements DiagnosticsController {
    /**
     * The class holds no state, so one shared instance can serve every caller.
     */
    public static final DisabledDiagnosticsController INSTANCE = new DisabledDiagnosticsController();

    public boolean isEnabled() {
        // Reports disabled, so callers that check isEnabled first can skip this controller
        // entirely.
        return false;
    }

    public void showDiagnosticGraph(final BandwidthScale bandwidthScale, boolean compactView) {
        // No-op
    }

    public void hideDiagnosticGraph() {
        // No-op
    }

    public boolean isCompactViewEnabled() {
        return false;
    }

    @Override
    public void showDiagnosticInfoString() {
        // No-op
    }

    @Override
    public void hideDiagnosticInfoString() {
        // No-op
    }

    @Override
    public boolean diagnosticInfoStringVisible() {
        return false;
    }

    @Override
    public void showDiagnosticCdnGraph() {
        // No-op
    }

    @Override
    public void hideDiagnosticCdnGraph() {
        // No-op
    }

    @Override
    public boolean diagnosticCdnGraphVisible() {
        return false;
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings renderingSettings) {
        // No-op
    }

    @Override
    public BandwidthScale getBandwidthScale() {
        // Returns null because there is no bandwidth scale for a caller to read or carry over.
        return null;
    }

    public void showDiagnosticToast() {
        // No-op
    }

    public void hideDiagnosticToast() {
        // No-op
    }

    @Override
    public void dispose() {
        // No-op
    }
}
