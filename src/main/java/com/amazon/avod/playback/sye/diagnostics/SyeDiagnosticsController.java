/*
 * Shows Sye playback statistics as a text overlay: each summary is posted to the main thread and
 * written, with the current CDN name, into the inherited TextView, which showDiagnosticInfoString
 * attaches to the inherited anchor view.
 */
package com.amazon.avod.playback.sye.diagnostics;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.amazon.avod.media.diagnostics.BaseDiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.playback.sye.statistics.StatisticsListener;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A simple diagnostics controller that works on top of Sye statistics.
 */
public class SyeDiagnosticsController extends BaseDiagnosticsController implements DiagnosticsController, StatisticsListener {

    private final Handler mUiHandler;
    private SyeCdnSelector mCdnSelector;

    public SyeDiagnosticsController(@Nonnull Context context, @Nonnull SyeCdnSelector syeCdnSelector) {
        super(new TextView(context));
        // Bound to the main looper so that text updates posted from any thread run on the UI
        // thread.
        mUiHandler = new Handler(context.getMainLooper());
        mCdnSelector = Preconditions.checkNotNull(syeCdnSelector, "syeCdnSelector");
    }

    @Override
    public void onStatisticsAvailable(final String syeStatSummary) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The CDN is read when this runnable runs, not when the statistics arrived.
                mDiagnosticText.setText(String.format("%s | CDN:%s", syeStatSummary, mCdnSelector.getCdn().getCdnName()));
            }
        });
    }

    @Override
    public void showDiagnosticInfoString() {
        // Does nothing once enabled or while no anchor is set; the view is added and styled only
        // if it is not already a child, so it is never added twice.
        if (!mDiagnosticInfoStringEnabled && mAnchorView != null) {
            if (mAnchorView.indexOfChild(mDiagnosticText) == -1) {
                mAnchorView.addView(mDiagnosticText);
                mDiagnosticText.setTextColor(Color.WHITE);
                mDiagnosticText.setBackgroundColor(Color.parseColor("#AA000000"));
            }

            mDiagnosticText.invalidate();
            mDiagnosticText.setVisibility(View.VISIBLE);
            mDiagnosticInfoStringEnabled = true;
        }
    }
}
