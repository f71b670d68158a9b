package com.amazon.avod.media.diagnostics;

import com.amazon.avod.media.playback.VideoRenderingSettings;

/**
 * Shows and hides the diagnostic overlays of a player.
 */
public interface DiagnosticsController {
    /**
     * The bandwidth axis of the diagnostic graph, with its upper bound in kbps.
     */
    enum BandwidthScale {
        SD(4000),
        HD(10000),
        UHD(30000);

        private final int mMaxKbps;

        BandwidthScale(final int maxKbps) {
            mMaxKbps = maxKbps;
        }

        public int getMaxKbps() {
            return mMaxKbps;
        }
    }

    boolean isEnabled();

    void showDiagnosticGraph(BandwidthScale bandwidthScale, boolean compactView);

    void hideDiagnosticGraph();

    boolean isCompactViewEnabled();

    /**
     * @return the scale of the visible graph, or null when no graph is shown.
     */
    BandwidthScale getBandwidthScale();

    void showDiagnosticInfoString();

    void hideDiagnosticInfoString();

    boolean diagnosticInfoStringVisible();

    void showDiagnosticCdnGraph();

    void hideDiagnosticCdnGraph();

    boolean diagnosticCdnGraphVisible();

    void showDiagnosticToast();

    void hideDiagnosticToast();

    void setRenderingSettings(VideoRenderingSettings renderingSettings);

    void dispose();
}
