package com.amazon.avod.playback.smoothstream.diagnostics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DataUnit;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Plots the download bandwidth of each downloaded fragment (kbps) against time up to the play
 * head, on a y axis from 0 to the chosen maximum.
 */
class BandwidthGraphPlotter extends GraphPlotter {
    // Space above the plot for the top axis label.
    private static final int TOP_AXIS_MARGIN = 20;

    private Paint mLinePaint;
    private Paint mDotPaint;
    private int mMaxKbps = 1;
    private int mPlotHeight;

    @Override
    public void init(final PointF origin, final PointF end, final boolean showDataPoints) {
        initBase(origin, end, 0);
        mPlotHeight = getHeight() - TOP_AXIS_MARGIN;

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.GREEN);
        mLinePaint.setStrokeWidth(2);
        if (showDataPoints) {
            mDotPaint = new Paint();
            mDotPaint.setColor(Color.GREEN);
            mDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
    }

    /**
     * @param maxKbps the bandwidth at the top of the y axis
     */
    void setMaxKbps(final int maxKbps) {
        mMaxKbps = Math.max(1, maxKbps);
    }

    @Override
    public void draw(final Canvas canvas, final DiagnosticDataCollector dataCollector) {
        drawAxis(canvas, mMaxKbps, mPlotHeight);
        final TreeSet<DiagnosticDataPoint> dataPoints = dataCollector.getDiagnosticDataPoints();
        final TimeSpan playHead = new TimeSpan(dataCollector.getPlayHeadInNanos());
        synchronized (dataPoints) {
            // findStartingIterator needs at least one point.
            if (dataPoints.isEmpty()) {
                return;
            }
            final Iterator<DiagnosticDataPoint> iterator = findStartingIterator(dataPoints, playHead);
            PointF previousPoint = null;
            while (iterator.hasNext()) {
                final DiagnosticDataPoint dataPoint = iterator.next();
                final float x = getXLocationFromTimeStamp(playHead, dataPoint.getTimeStamp().getTotalMilliseconds());
                final double kbps = Math.min(mMaxKbps, DataUnit.BITS.toKiloBits(dataPoint.getDownloadRate()));
                final float y = (float) (mOrigin.y - kbps / mMaxKbps * mPlotHeight);
                previousPoint = drawLineSegment(canvas, new PointF(x, y), previousPoint, mLinePaint, mDotPaint);
            }
        }
    }
}
