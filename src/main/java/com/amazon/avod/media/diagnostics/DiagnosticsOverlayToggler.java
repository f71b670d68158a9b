package com.amazon.avod.media.diagnostics;

import android.os.Handler;

import com.amazon.avod.media.framework.platform.Handlers;

/**
 * Moves the visible diagnostic overlays from one controller to another.
 */
public class DiagnosticsOverlayToggler {
    private final Handler mUIHandler;

    public DiagnosticsOverlayToggler() {
        this(Handlers.getUIHandler());
    }

    DiagnosticsOverlayToggler(final Handler uiHandler) {
        mUIHandler = uiHandler;
    }

    /**
     * Responsible for toggling visibility of various overlays.
     * @param fromController Provides data for current overlay values.
     * @param toController Displays and handles visibility of overlays.
     */
    public void toggle(final DiagnosticsController fromController, final DiagnosticsController toController) {
        // Nothing moves unless both controllers are enabled, so a disabled source or target leaves
        // every overlay where it is.
        if (!fromController.isEnabled() || !toController.isEnabled()) {
            return;
        }

        // Capture the graph state before posting to the UI thread
        final DiagnosticsController.BandwidthScale bandwidthScale = fromController.getBandwidthScale();
        final boolean isCompactViewEnabled = fromController.isCompactViewEnabled();

        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bandwidthScale != null) {
                    fromController.hideDiagnosticGraph();
                    toController.showDiagnosticGraph(bandwidthScale, isCompactViewEnabled);
                }

                // Unlike the graph scale, these visibility checks run on the UI thread when the
                // task executes, not when toggle is called.
                if (fromController.diagnosticInfoStringVisible()) {
                    fromController.hideDiagnosticInfoString();
                    toController.showDiagnosticInfoString();
                }

                if (fromController.diagnosticCdnGraphVisible()) {
                    fromController.hideDiagnosticCdnGraph();
                    toController.showDiagnosticCdnGraph();
                }
            }
        });
    }
}
