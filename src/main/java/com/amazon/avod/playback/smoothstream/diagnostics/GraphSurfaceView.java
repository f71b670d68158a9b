package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.amazon.avod.media.diagnostics.DiagnosticsController.BandwidthScale;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The developer diagnostics' bandwidth graph: a transparent surface over the video on which each
 * diagnostic data update redraws the download bandwidth plot.
 */
public class GraphSurfaceView extends SurfaceView implements DiagnosticUpdateListener {
    // The plot takes the lower left part of the screen: this share of its width and height.
    private static final float GRAPH_WIDTH_RATIO = 0.5f;
    private static final float GRAPH_HEIGHT_RATIO = 0.4f;
    private static final float GRAPH_MARGIN = 20f;

    private final BandwidthGraphPlotter mPlotter;

    public GraphSurfaceView(@Nonnull final Context context) {
        super(context);
        mPlotter = new BandwidthGraphPlotter();
    }

    /**
     * Must run before the first update.
     */
    public void init(final int screenWidth, final int screenHeight, final boolean showDataPoints) {
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        final PointF origin = new PointF(GRAPH_MARGIN, screenHeight - GRAPH_MARGIN);
        final PointF end = new PointF(screenWidth * GRAPH_WIDTH_RATIO, screenHeight - GRAPH_MARGIN - screenHeight * GRAPH_HEIGHT_RATIO);
        mPlotter.init(origin, end, showDataPoints);
    }

    public void setAxisScaleForBandWidth(@Nonnull final BandwidthScale bandwidthScale) {
        mPlotter.setMaxKbps(Preconditions.checkNotNull(bandwidthScale, "bandwidthScale").getMaxKbps());
    }

    @Override
    public void diagnosticDataUpdated(final DiagnosticDataCollector collector) {
        Preconditions.checkNotNull(collector, "collector");
        final SurfaceHolder holder = getHolder();
        // No surface yet (or any more): nothing to draw on.
        final Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mPlotter.draw(canvas, collector);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
