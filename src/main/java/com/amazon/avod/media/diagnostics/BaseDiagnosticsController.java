/*
 * Keeps the overlay text view and the parent it is attached to in step. setRenderingSettings picks
 * the parent and detaches the text from the previous one. showDiagnosticInfoString attaches it
 * lazily and shows it, and dispose detaches it. The visibility flags and the graph scale live here
 * so that subclasses and callers query one place. Graph, CDN graph and toast showing are no-ops
 * here; the hide methods only clear the flags.
 */
package com.amazon.avod.media.diagnostics;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common state of the diagnostics controllers: the view the overlays are anchored to, the text overlay and
 * which overlays are visible. Subclasses build the overlays they support.
 */
public abstract class BaseDiagnosticsController implements DiagnosticsController {
    protected final TextView mDiagnosticText;
    @Nullable
    protected ViewGroup mAnchorView;
    @Nullable
    protected VideoSpecification mSpecification;
    @Nullable
    protected BandwidthScale mBandwidthScale;
    /**
     * The base class only ever clears these flags, apart from the info-string flag; any true value
     * for the others comes from a subclass.
     */
    protected boolean mDiagnosticInfoStringEnabled;
    protected boolean mDiagnosticGraphIsVisible;
    protected boolean mDiagnosticCdnGraphEnabled;
    protected boolean mCompactViewEnabled;

    protected BaseDiagnosticsController(@Nonnull final TextView diagnosticText) {
        mDiagnosticText = Preconditions.checkNotNull(diagnosticText, "diagnosticText");
    }

    public void setVideoSpecification(@Nonnull final VideoSpecification specification) {
        mSpecification = Preconditions.checkNotNull(specification, "specification");
    }

    /**
     * An Android view can have only one parent, so the text must leave the old parent before it
     * can be added to a new one. Null settings simply detach it, and it is re-added on the next
     * show.
     */
    @Override
    public void setRenderingSettings(final VideoRenderingSettings renderingSettings) {
        final ViewGroup newAnchorView = renderingSettings == null ? null : renderingSettings.getParentView();
        if (mAnchorView != null && mAnchorView != newAnchorView) {
            mAnchorView.removeView(mDiagnosticText);
        }
        mAnchorView = newAnchorView;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Shows the given text in the text overlay.
     */
    protected void showDiagnosticInfoString(@Nonnull final String infoString) {
        // With no parent the call does nothing: the text stays hidden and the flag keeps its old
        // value.
        if (mAnchorView == null) {
            return;
        }
        // A result of -1 means the text is not yet a child; adding it again while attached would
        // throw.
        if (mAnchorView.indexOfChild(mDiagnosticText) == -1) {
            mAnchorView.addView(mDiagnosticText);
        }
        mDiagnosticText.setText(infoString);
        mDiagnosticText.setVisibility(View.VISIBLE);
        mDiagnosticInfoStringEnabled = true;
    }

    @Override
    public void hideDiagnosticInfoString() {
        // Hiding sets GONE but leaves the view attached, so showing again needs no re-add.
        if (mDiagnosticInfoStringEnabled) {
            mDiagnosticText.setVisibility(View.GONE);
            mDiagnosticInfoStringEnabled = false;
        }
    }

    @Override
    public boolean diagnosticInfoStringVisible() {
        return mDiagnosticInfoStringEnabled;
    }

    @Override
    public void showDiagnosticGraph(final BandwidthScale bandwidthScale, final boolean compactView) {
        // No graph in the base controller.
    }

    @Override
    public void hideDiagnosticGraph() {
        // Clearing the scale makes getBandwidthScale return null once no graph is shown.
        mDiagnosticGraphIsVisible = false;
        mBandwidthScale = null;
    }

    @Override
    public boolean isCompactViewEnabled() {
        return mCompactViewEnabled;
    }

    @Override
    public BandwidthScale getBandwidthScale() {
        return mBandwidthScale;
    }

    @Override
    public void showDiagnosticCdnGraph() {
        // No CDN graph in the base controller.
    }

    @Override
    public void hideDiagnosticCdnGraph() {
        mDiagnosticCdnGraphEnabled = false;
    }

    @Override
    public boolean diagnosticCdnGraphVisible() {
        return mDiagnosticCdnGraphEnabled;
    }

    @Override
    public void showDiagnosticToast() {
        // No toast in the base controller.
    }

    @Override
    public void hideDiagnosticToast() {
        // No toast in the base controller.
    }

    /**
     * After this call show does nothing until setRenderingSettings supplies a new parent. The
     * video specification is left as it was.
     */
    @Override
    public void dispose() {
        if (mAnchorView != null) {
            mAnchorView.removeView(mDiagnosticText);
        }
        mDiagnosticInfoStringEnabled = false;
        mAnchorView = null;
    }
}
