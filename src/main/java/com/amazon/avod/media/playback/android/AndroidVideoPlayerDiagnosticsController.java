/*
 * Builds a one-line diagnostic text from the current video specification and hands it to the base
 * controller for display. The text gives resolution, bitrate, MIME type, and whether the video URL
 * is local.
 */
package com.amazon.avod.media.playback.android;

import android.widget.TextView;

import com.amazon.avod.media.diagnostics.BaseDiagnosticsController;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.util.UrlUtils;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Responsible for controlling access to the {@link AndroidVideoPlayer} diagnostic information.
 */
public class AndroidVideoPlayerDiagnosticsController extends BaseDiagnosticsController {

    /**
     * Injectable Constructor
     */
    @Inject
    public AndroidVideoPlayerDiagnosticsController(@Nonnull final MediaSystemSharedContext sharedContext) {
        // Builds the TextView from the app context, so injection needs only the shared context.
        // The other constructor lets a caller supply its own view.
        this(new TextView(sharedContext.getAppContext()));
    }

    public AndroidVideoPlayerDiagnosticsController(@Nonnull final TextView diagnosticsTextView) {
        super(diagnosticsTextView);
    }

    @Override
    public void showDiagnosticInfoString() {
        // Does nothing while the info string is already enabled, or before both an anchor view and
        // a specification have been set.
        if (!mDiagnosticInfoStringEnabled && mAnchorView != null && mSpecification != null) {
            boolean isLocal;
            try {
                final URL url = new URL(mSpecification.getUrl());
                isLocal = UrlUtils.isLocal(url);
            } catch (final MalformedURLException e) {
                // A URL that cannot be parsed is reported as not cached instead of aborting the
                // display.
                isLocal = false;
            }

            // For a 1280x720 stream at 3000 kbps whose URL is not local, this gives "Resolution:
            // 1280x720, Bitrate: 3000 kbps, Mime Type: video/mp4, Cached: false".
            final String infoString = String.format("Resolution: %dx%d, Bitrate: %d kbps, Mime Type: %s, Cached: %s",
                    mSpecification.getAttributes().getResolution().getWidth(),
                    mSpecification.getAttributes().getResolution().getHeight(),
                    mSpecification.getAttributes().getBitrate().getKiloBitsPerSecond(), mSpecification.getMimeType(), isLocal);
            showDiagnosticInfoString(infoString);
        }
    }

}
