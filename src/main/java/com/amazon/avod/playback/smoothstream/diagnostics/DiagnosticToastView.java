/*
 * Shows a long toast naming the restart type when a diagnostics update finds a queued restart
 * event, and shows nothing for other updates. Each update call takes at most one event off the
 * collector's queue.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;
import android.widget.Toast;

import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This class displays toast messages on DiagnosticData update.
 */
class DiagnosticToastView implements DiagnosticUpdateListener {
    private final Toast mToast;

    /**
     * Create instance of DiagnosticToastView.
     */
    DiagnosticToastView(@Nonnull final Context context) {
        // The single toast starts with empty text and is shown only after real text is set.
        mToast = Toast.makeText(Preconditions.checkNotNull(context, "context"), "", Toast.LENGTH_LONG);
    }

    @Override
    public void diagnosticDataUpdated(@Nonnull final DiagnosticDataCollector diagnosticDataCollector) {
        Preconditions.checkNotNull(diagnosticDataCollector, "collector");

        String message = "";
        // Polling removes the event from the collector's queue, so other listeners will not see
        // it.
        final PlaybackEvent playbackEvent = diagnosticDataCollector.getQueuedPlaybackEvent();
        if (playbackEvent instanceof PlaybackRestartEvent) {
            message = String.format("Restart on %s event", ((PlaybackRestartEvent) playbackEvent).getTypeString());
        }

        // An empty message means no restart event was queued, so the toast stays hidden.
        if (!"".equals(message)) {
            mToast.setText(message);
            mToast.show();
        }
    }
}
