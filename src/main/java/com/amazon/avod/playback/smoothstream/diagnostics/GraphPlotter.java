package com.amazon.avod.playback.smoothstream.diagnostics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.amazon.avod.media.TimeSpan;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class is responsible for drawing the graphic data as a graph.
 */
public abstract class GraphPlotter {
    // thirty seconds
    protected static final long LAST_POINT_MARGIN_MS = 30000L;

    // five minutes
    protected static final long GRAPH_SIZE_MS = 10 * LAST_POINT_MARGIN_MS;

    // Reserved space on left for the left axis labels.
    protected static final int LEFT_AXIS_MARGIN = 50;

    // Reserved space on right of the axis.
    protected static final int RIGHT_AXIS_MARIN = 0;

    // Number of axis labels to show.
    protected static final int NUM_LABELS = 10;

    // Ratio of graph height for medium-sized strokes, like circles
    private static final float MEDIUM_STROKE_WIDTH_RATIO = 0.005f;

    /**
     * Axis origin: the start coordinate moved right by LEFT_AXIS_MARGIN and up by the top margin.
     * It is only valid after initBase has run.
     */
    protected PointF mOrigin;
    /**
     * X position for a timestamp equal to the play head, 5 px right of the y axis.
     * getXLocationFromTimeStamp measures from here.
     */
    protected float mFirstXLocation;

    private int mWidth;
    private int mHeight;

    protected float mMediumStrokeWidth;

    protected Paint mAxisPaint = null;
    protected Paint mXAxisTextPaint = null;
    protected Paint mYAxisTextPaint = null;
    protected Paint mLightAxisPaint = null;

    /**
     * Width and height are absolute differences, so swapping the start and end points keeps the
     * same size. Call this before any draw method, because the paints and mOrigin are null until
     * then.
     */
    protected void initBase(final PointF graphStartCoord, final PointF graphEndCoord, final int topGraphMarginWithVerticalLabelSpace) {
        mOrigin = graphStartCoord;

        // if graphStartCoord > graphEndCoord, graph will be displayed upside down
        mWidth = (int) Math.abs(graphStartCoord.x - graphEndCoord.x);
        mHeight = (int) Math.abs(graphStartCoord.y - graphEndCoord.y);

        // in case you want to draw the vertical labels.
        mOrigin = calculateAxesOrigin(graphStartCoord, LEFT_AXIS_MARGIN, topGraphMarginWithVerticalLabelSpace);

        // since we already know the origin make it the origin always.
        mFirstXLocation = mOrigin.x + 5;

        mAxisPaint = new Paint();
        mAxisPaint.setColor(Color.RED);
        mAxisPaint.setStrokeWidth(2);

        mXAxisTextPaint = new Paint();
        mXAxisTextPaint.setColor(Color.RED);
        mXAxisTextPaint.setTextSize(14);
        mXAxisTextPaint.setTextAlign(Paint.Align.CENTER);

        mYAxisTextPaint = new Paint();
        mYAxisTextPaint.setColor(Color.RED);
        mYAxisTextPaint.setTextSize(14);
        mYAxisTextPaint.setTextAlign(Paint.Align.RIGHT);

        mLightAxisPaint = new Paint();
        mLightAxisPaint.setColor(Color.GRAY);
        mLightAxisPaint.setStrokeWidth(2);

        // This must run after mHeight is set. For example, a height of 400 gives a dot radius of
        // 400 * 0.005 = 2 px.
        mMediumStrokeWidth = getHeight() * MEDIUM_STROKE_WIDTH_RATIO;
    }

    /**
     * Initializes the graph and registers itself to receive data.
     * @param origin origin of the graph in device specific pixels.
     * @param end top right of the graph drawing space in device specific pixels.
     * @param showDataPoints show/hide data points on the graph.
     */
    public abstract void init(PointF origin, PointF end, final boolean showDataPoints);

    /**
     * Draws the graph on the canvas.
     * @param canvas Canvas in which the graph will be drawn upon.
     * @param dataCollector Container for all the diagnostic data
     */
    public abstract void draw(final Canvas canvas, final DiagnosticDataCollector dataCollector);

    protected int getWidth() {
        return mWidth;
    }

    protected int getHeight() {
        return mHeight;
    }

    /**
     * Canvas y grows downward, so subtracting the top margin moves the origin up. For example,
     * start (0, 500), left margin 50 and top margin 30 give (50, 470).
     */
    protected PointF calculateAxesOrigin(final PointF graphStartCoord, final int leftGraphMargin, final int topGraphMarginWithVerticalLabelSpace) {
        return new PointF(graphStartCoord.x + leftGraphMargin, graphStartCoord.y - topGraphMarginWithVerticalLabelSpace);
    }

    /**
     * Draws a bottom axis labelled "0", a vertical axis yAxisHeight px tall, and a top axis
     * labelled with yAxisScale. The right labels are empty, so both horizontal lines run nearly
     * full width.
     */
    protected void drawAxis(final Canvas canvas, final int yAxisScale, final int yAxisHeight) {
        final String xAxisMax = ("0");
        final String yAxisMax = ("");

        // Draw x-axis
        drawHorizontalAxis(canvas, mOrigin, xAxisMax, yAxisMax, mAxisPaint, mYAxisTextPaint);

        // Draw Y-axis from origin to top.
        canvas.drawLine(mOrigin.x, mOrigin.y, mOrigin.x, mOrigin.y - yAxisHeight, mAxisPaint);

        final PointF secondYOrigin = new PointF(mOrigin.x, mOrigin.y - yAxisHeight);
        final String xAxisMaxLabel = String.format("%d", yAxisScale);
        final String yAxisMaxLabel = ("");

        drawHorizontalAxis(canvas, secondYOrigin, xAxisMaxLabel, yAxisMaxLabel, mAxisPaint, mYAxisTextPaint);
    }

    /**
     * The line stops 3 px short of the right label's width, so it does not run into the label.
     * Both labels are shifted down by half their height to sit centred on the line.
     */
    protected void drawHorizontalAxis(final Canvas canvas, final PointF xOrigin, final String leftLabel, final String rightLabel, final Paint axisPaint, final Paint textPaint) {
        // Get right label width
        final Rect rightTextRect = new Rect();
        textPaint.getTextBounds(rightLabel, 0, rightLabel.length(), rightTextRect);

        // draw axis line
        final int xAxisLineWidth = getWidth() - LEFT_AXIS_MARGIN - RIGHT_AXIS_MARIN;
        // For example, a width of 600 gives a line width of 550. With a 20 px right label, the
        // line ends at xOrigin.x + 527.
        canvas.drawLine(xOrigin.x, xOrigin.y, xOrigin.x + xAxisLineWidth - Math.abs(rightTextRect.right - rightTextRect.left) - 3, xOrigin.y, axisPaint);

        // draw right label
        canvas.drawText(rightLabel, xOrigin.x + xAxisLineWidth, xOrigin.y + Math.abs(rightTextRect.top - rightTextRect.bottom) / 2.0f, textPaint);

        // draw left label
        final Rect leftTextRect = new Rect();
        textPaint.getTextBounds(leftLabel, 0, leftLabel.length(), leftTextRect);
        canvas.drawText(leftLabel, xOrigin.x - 3, xOrigin.y + Math.abs(leftTextRect.top - leftTextRect.bottom) / 2.0f, textPaint);
    }

    /**
     * The text bounds are measured with mXAxisTextPaint, but the tick and label are drawn with
     * gridPen. The label baseline sits 7 px plus the text height below the axis.
     */
    protected void drawXAxisLabel(final Canvas canvas, final PointF origin, final String label, final Paint gridPen) {
        final Rect textRect = new Rect();
        mXAxisTextPaint.getTextBounds(label, 0, label.length(), textRect);
        final int tickLenghtInPixels = 3;
        final int tickTextMarginFromTickLength = 7;
        canvas.drawLine(origin.x, origin.y, origin.x, origin.y + tickLenghtInPixels, gridPen); // draw tick
        canvas.drawText(label, origin.x, origin.y + tickTextMarginFromTickLength + Math.abs(textRect.top - textRect.bottom), gridPen);
    }

    /**
     * dataStore must not be empty, because the first next() throws otherwise. Returns an ascending
     * iterator whose next() is the first point to draw. The window starts 240,000 ms (300,000 - 2
     * * 30,000) before the latest timestamp. For example, a latest point at 1,000,000 gives a
     * start of 760,000.
     */
    protected <T extends DataPoint> Iterator<T> findStartingIterator(final TreeSet<T> dataStore, final TimeSpan currentPlayHead) {
        final Iterator<T> descendingIterator = dataStore.descendingIterator();

        // take into account grid size and some margin of data points although it might not fit
        final long timeRangeToStartShowingDataPointsFrom = descendingIterator.next().getTimeStamp().getTotalMilliseconds() - (GRAPH_SIZE_MS - 2 * LAST_POINT_MARGIN_MS);
        // Every condition check below consumes one element, including the check that ends a loop.
        // The counter only drops for elements that pass.
        int counter = dataStore.size() - 1;

        // first skip the data points that fall within the range counted back from the latest metric's timestamp
        while (descendingIterator.hasNext() && timeRangeToStartShowingDataPointsFrom <= descendingIterator.next().getTimeStamp().getTotalMilliseconds()) {
            --counter;
        }

        // if we still have data points, decide which data points to not show based on play head time
        while (descendingIterator.hasNext() && (currentPlayHead.getTotalMilliseconds() <= descendingIterator.next().getTimeStamp().getTotalMilliseconds())) {
            --counter;
        }

        // keep one outside of the range so that the lines are drawn correctly and smoothly to the left edge of the graph.
        final Iterator<T> iterator = dataStore.iterator();
        // Skip counter - 1 elements so that next() returns the point just older than the oldest
        // one counted. For example, counter 3 skips two and next() returns index 2. With counter 1
        // or less, nothing is skipped.
        for (int i = 0; i < counter - 1; ++i) {
            iterator.next();
        }

        return iterator;
    }

    // Draws the optional dot at the current point and the line from the previous point; returns the current point.
    protected PointF drawLineSegment(final Canvas canvas, final PointF currentPoint, final PointF previousPoint, final Paint linePaint, final Paint dotPaint) {
        // Draw the dots if exists
        if (dotPaint != null) {
            canvas.drawCircle(currentPoint.x, currentPoint.y, mMediumStrokeWidth, dotPaint);
        }

        // No line is drawn for the first point. Callers pass the returned point back in as
        // previousPoint.
        if (linePaint != null && previousPoint != null) {
            canvas.drawLine(previousPoint.x, previousPoint.y, currentPoint.x, currentPoint.y, linePaint);
        }

        return currentPoint;
    }

    /**
     * Offset is the fraction of GRAPH_SIZE_MS between the timestamp and the play head, times the
     * usable width. For example, with width 600 the usable width is 545, and a point 150,000 ms
     * before the play head lands at mFirstXLocation + 272.5. Timestamps after the play head give
     * negative offsets.
     */
    protected float getXLocationFromTimeStamp(final TimeSpan currentPlayHead, final long epochInMilliSec) {
        final float positionInGrid = (float) (currentPlayHead.getTotalMilliseconds() - epochInMilliSec) / GRAPH_SIZE_MS;

        return mFirstXLocation + (positionInGrid * (getWidth() - LEFT_AXIS_MARGIN - RIGHT_AXIS_MARIN - 5));
    }
}
