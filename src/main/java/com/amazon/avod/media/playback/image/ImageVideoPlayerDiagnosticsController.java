/*
 * Gives the image player a diagnostics line. Both constructors end in the base controller with one
 * TextView, and showDiagnosticInfoString formats the specification's URL and MIME type into that
 * line.
 */
package com.amazon.avod.media.playback.image;

import android.content.Context;
import android.widget.TextView;

import com.amazon.avod.media.diagnostics.BaseDiagnosticsController;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Responsible for controlling access to the {@link ImageVideoPlayer} diagnostic information: the
 * image's URL and MIME type.
 */
public class ImageVideoPlayerDiagnosticsController extends BaseDiagnosticsController {

    @Inject
    public ImageVideoPlayerDiagnosticsController(@Nonnull final Context context) {
        this(new TextView(context));
    }

    public ImageVideoPlayerDiagnosticsController(@Nonnull final TextView diagnosticsTextView) {
        super(diagnosticsTextView);
    }

    @Override
    public void showDiagnosticInfoString() {
        // Returns without output while the base flag is set, or while either the anchor view or
        // the specification is null, so the specification getters are only reached when a
        // specification exists.
        if (!mDiagnosticInfoStringEnabled && mAnchorView != null && mSpecification != null) {
            showDiagnosticInfoString(String.format("Image: %s, Mime Type: %s", mSpecification.getUrl(),
                    mSpecification.getMimeType()));
        }
    }
}
