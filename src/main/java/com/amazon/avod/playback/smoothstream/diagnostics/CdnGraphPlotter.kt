package com.amazon.avod.playback.smoothstream.diagnostics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import com.amazon.avod.util.DataUnit
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.min

/**
 * Plots latency together with either QoE or bandwidth, chosen by CdnGraphConfig.graphType, against
 * time from a point picked by the playhead. Both series share one y grid, with each series' labels
 * drawn on it.
 */
class CdnGraphPlotter : GraphPlotter() {
    /**
     * By default the cdn graph shows the QoE value; set cdnGraph_graphType to SHOW_BANDWIDTH
     * to show the bandwidth graph instead.
     */
    enum class CdnGraphType {
        SHOW_QOE,
        SHOW_BANDWIDTH
    }

    object CdnGraphConfig : MediaConfigBase() {
        /**
         * Each value is read once, when CdnGraphConfig is first accessed, and kept in a val, so
         * later config changes are not picked up.
         */
        val graphType: CdnGraphType = newEnumConfigValue("cdnGraph_graphType", CdnGraphType.SHOW_QOE, CdnGraphType::class.java).value
        val maxLatency: Int = newIntConfigValue("cdnGraph_maxLatency", MAX_LATENCY).value
        val minLatency: Int = newIntConfigValue("cdnGraph_minLatency", MIN_LATENCY).value
        val maxBandwidth: Int = newIntConfigValue("cdnGraph_maxBandwidth", MAX_BANDWIDTH).value
        val minBandwidth: Int = newIntConfigValue("cdnGraph_minBandwidth", MIN_BANDWIDTH).value
        val maxQoe: Float = newFloatConfigValue("cdnGraph_maxQoe", MAX_QOE).value
        val minQoe: Float = newFloatConfigValue("cdnGraph_minQoe", MIN_QOE).value
    }
    private val config = CdnGraphConfig

    private val maxLatency = config.maxLatency
    private val minLatency = config.minLatency
    private val maxBandwidth = config.maxBandwidth
    private val minBandwidth = config.minBandwidth
    private val maxQoe = config.maxQoe
    private val minQoe = config.minQoe

    private lateinit var latencyPaint: Paint
    private lateinit var latencyPointPaint: Paint
    private lateinit var bandwidthPaint: Paint
    private lateinit var bandwidthPointPaint: Paint
    private lateinit var qoePaint: Paint
    private lateinit var qoePointPaint: Paint
    private lateinit var axisTextPaint: Paint
    private lateinit var rectPaint: Paint
    private lateinit var axisLinePaint: Paint
    private lateinit var cdnPaint: Paint

    private var cdnGraphHeight = 0
    private var cdnGraphWidth = 0


    /**
     * Must run before draw, because every paint is lateinit and draw reads them all.
     */
    override fun init(lowerLeft: PointF, upperRight: PointF, isCompactViewEnabled: Boolean) {
        super.initBase(lowerLeft, upperRight, BOTTOM_AXIS_MARGIN)
        // The plot height excludes both the bottom and the top margins. The top margin leaves room
        // for the value and CDN text.
        this.cdnGraphHeight = height - BOTTOM_AXIS_MARGIN - TOP_AXIS_MARGIN
        // Leaves 50 px on the left for the right-aligned y-axis labels that drawAxes places there.
        this.cdnGraphWidth = width - LEFT_AXIS_MARGIN

        //Latency Graph
        latencyPaint = Paint()
        latencyPaint.color = COLOR_LATENCY
        latencyPaint.typeface = Typeface.MONOSPACE
        latencyPaint.textSize = 20f
        latencyPointPaint = Paint()
        latencyPointPaint.color = COLOR_LATENCY
        latencyPointPaint.style = Paint.Style.FILL_AND_STROKE

        //Bandwidth Graph
        bandwidthPaint = Paint()
        bandwidthPaint.color = COLOR_BANDWIDTH
        bandwidthPaint.typeface = Typeface.MONOSPACE
        bandwidthPaint.textSize = 20f
        bandwidthPointPaint = Paint()
        bandwidthPointPaint.color = COLOR_BANDWIDTH
        bandwidthPointPaint.style = Paint.Style.FILL_AND_STROKE

        //QoE Graph
        qoePaint = Paint()
        qoePaint.color = COLOR_QOE
        qoePaint.typeface = Typeface.MONOSPACE
        qoePaint.textSize = 20f
        qoePointPaint = Paint()
        qoePointPaint.color = COLOR_QOE
        qoePointPaint.style = Paint.Style.FILL_AND_STROKE

        //Text
        axisTextPaint = Paint()
        axisTextPaint.color = Color.WHITE
        axisTextPaint.textSize = 14f

        //Rect
        rectPaint = Paint()
        rectPaint.color = Color.BLACK
        rectPaint.alpha = 100
        rectPaint.style = Paint.Style.FILL

        //Axis
        axisLinePaint = Paint()
        axisLinePaint.color = Color.GRAY
        axisLinePaint.strokeWidth = 2f

        //CDN Name paint
        cdnPaint = Paint()
        cdnPaint.color = Color.WHITE
        cdnPaint.textSize = 25f
        cdnPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    /**
     * @param canvas - bitmap to draw on
     * @param collector - diagnostic collector
     *
     * @see GraphPlotter.draw
     */
    override fun draw(canvas: Canvas, collector: DiagnosticDataCollector) {
        drawAxes(canvas)
        drawText(canvas, collector)
        drawGraphs(canvas, collector)
    }

    /**
     * @param canvas - bitmap to draw on
     * @param collector - diagnostic collector
     */
    private fun drawGraphs(canvas: Canvas, collector: DiagnosticDataCollector) {
        val playHeadTimeStamp = TimeSpan(collector.playHeadInNanos)
        val aggregatedDataPoints = collector.aggregatedDataPoints
        // All passes and the label origin run under the set's monitor, so they see the same points
        // as long as writers lock the same object.
        synchronized(aggregatedDataPoints) {
            // Each pass calls next() on the starting iterator without checking hasNext(), so this
            // empty check keeps an empty set from throwing.
            if (!aggregatedDataPoints.isEmpty()) {
                if (config.graphType == CdnGraphType.SHOW_BANDWIDTH) {
                    drawBandwidthGraph(canvas, playHeadTimeStamp, aggregatedDataPoints)
                } else {
                    drawQoeGraph(canvas, playHeadTimeStamp, aggregatedDataPoints)
                }
                drawLatencyGraph(canvas, playHeadTimeStamp, aggregatedDataPoints)
                // This is the same starting point the graphs use, so the time labels share their x
                // origin.
                val startingPoint = findStartingIterator(aggregatedDataPoints, playHeadTimeStamp).next()
                val origin = startingPoint.timeStamp.totalMilliseconds
                drawLabels(canvas, origin)
            }
        }
    }

    /**
     * Draws the QoE graph with accompanying points and lines for the time we are plotting
     *
     * @param canvas               - canvas to draw on
     * @param playHeadTimeStamp    - the timestamp that we want to plot at
     * @param aggregatedDataPoints - datapints to plot
     */
    private fun drawQoeGraph(canvas: Canvas, playHeadTimeStamp: TimeSpan, aggregatedDataPoints: TreeSet<AggregatedDataPoint>) {
        val startingIterator = findStartingIterator(aggregatedDataPoints, playHeadTimeStamp)
        val firstPoint = startingIterator.next()

        // Set particular point as starting point to measure time from
        val originTimeStamp = firstPoint.timeStamp.totalMilliseconds

        // Draw the first point.
        val firstQoePoint = createQoePoint(
                getXLocationFromTimeStamp(firstPoint.timeStamp, originTimeStamp), firstPoint.qoeValue)

        // The first point is not range-checked or drawn here; it only seeds previousPoint, which
        // then takes whatever drawLineSegment returns.
        var previousPoint = firstQoePoint
        while (startingIterator.hasNext()) {
            val dataPoint = startingIterator.next()
            val location = getXLocationFromTimeStamp(dataPoint.timeStamp, originTimeStamp)
            // Points outside the open interval are skipped without moving previousPoint, so the
            // next in-range point joins the last drawn one. A point exactly on either edge is also
            // skipped.
            if (location > mFirstXLocation && location < mFirstXLocation + cdnGraphWidth) {
                val newPoint = createQoePoint(location, dataPoint.qoeValue)
                previousPoint = drawLineSegment(canvas, newPoint, previousPoint, qoePaint, qoePointPaint)
            }
        }
    }

    /**
     * Draws the Latency graph with accompanying points and lines for the time we are plotting
     *
     * @param canvas               - canvas to draw on
     * @param playHeadTimeStamp    - the timestamp that we want to plot at
     * @param aggregatedDataPoints - datapints to plot
     */
    private fun drawLatencyGraph(canvas: Canvas, playHeadTimeStamp: TimeSpan,
                                 aggregatedDataPoints: TreeSet<AggregatedDataPoint>) {
        val startingIterator = findStartingIterator(aggregatedDataPoints, playHeadTimeStamp)
        val firstPoint = startingIterator.next()

        // Set particular point as starting point to measure time from
        val originTimeStamp = firstPoint.timeStamp.totalMilliseconds

        // Draw the first point.
        val firstLatencyPoint = createLatencyPoint(
                getXLocationFromTimeStamp(firstPoint.timeStamp, originTimeStamp), firstPoint.aggregatedLatencyMillis)

        var previousPoint = firstLatencyPoint
        while (startingIterator.hasNext()) {
            val dataPoint = startingIterator.next()
            val location = getXLocationFromTimeStamp(dataPoint.timeStamp, originTimeStamp)
            if (location > mFirstXLocation && location < mFirstXLocation + cdnGraphWidth) {
                val newPoint = createLatencyPoint(location, dataPoint.aggregatedLatencyMillis)
                previousPoint = drawLineSegment(canvas, newPoint, previousPoint, latencyPaint, latencyPointPaint)
            }
        }
    }

    /**
     * Draws the Bandwidth graph with accompanying points and lines for the time we are plotting
     *
     * @param canvas               - canvas to draw on
     * @param playHeadTimeStamp    - the timestamp that we want to plot at
     * @param aggregatedDataPoints - datapints to plot
     */
    private fun drawBandwidthGraph(canvas: Canvas, playHeadTimeStamp: TimeSpan,
                                   aggregatedDataPoints: TreeSet<AggregatedDataPoint>) {
        val startingIterator = findStartingIterator(aggregatedDataPoints, playHeadTimeStamp)
        val firstPoint = startingIterator.next()

        // Set particular point as starting point to measure time from
        val originTimeStamp = firstPoint.timeStamp.totalMilliseconds

        // Draw the first point.
        val firstBandwidthPoint = createBandwidthPoint(
                getXLocationFromTimeStamp(firstPoint.timeStamp, originTimeStamp), firstPoint.aggregatedBandwidthBps)

        var previousPoint = firstBandwidthPoint
        while (startingIterator.hasNext()) {
            val dataPoint = startingIterator.next()
            val location = getXLocationFromTimeStamp(dataPoint.timeStamp, originTimeStamp)
            if (location > mFirstXLocation && location < mFirstXLocation + cdnGraphWidth) {
                val newPoint = createBandwidthPoint(location, dataPoint.aggregatedBandwidthBps)
                previousPoint = drawLineSegment(canvas, newPoint, previousPoint, bandwidthPaint, bandwidthPointPaint)
            }
        }
    }

    /**
     * Creates the bandwidth point with the x and y location provided
     *
     * @param xPointLocation - the x location of the point
     * @param bandwidth      - the bandwidth value in bits per second
     * @return - a pointF with it's x and y coordinates relative to the graph
     */
    private fun createBandwidthPoint(xPointLocation: Float, bandwidth: Int): PointF {
        // Only the upper bound is clamped. Values under minBandwidth plot below the origin.
        val bitsToShow = min(maxBandwidth, DataUnit.BITS.toKiloBits(bandwidth).toInt())
        // Canvas y grows downward, so larger values subtract from the origin. With the 0..50000
        // kbps defaults, 25000 kbps sits half of cdnGraphHeight above the origin. maxBandwidth
        // must differ from minBandwidth, or the float division gives Infinity or NaN.
        val yValue = mOrigin.y - (bitsToShow - minBandwidth).toFloat() / (maxBandwidth - minBandwidth) * cdnGraphHeight
        return PointF(xPointLocation, yValue)
    }

    /**
     * Creates the latency point with the x and y location provided
     *
     * @param xPointLocation - the x location of the point
     * @param latency        - the latency value in milliseconds
     * @return - a pointF with it's x and y coordinates relative to the graph
     */
    private fun createLatencyPoint(xPointLocation: Float, latency: Int): PointF {
        val latencyToShow = min(maxLatency, latency)
        // With the 0..500 ms defaults, 250 ms plots at half height and anything over 500 ms is
        // pinned to the top line. maxLatency must differ from minLatency.
        val yValue = mOrigin.y - (latencyToShow - minLatency).toFloat() / (maxLatency - minLatency) * cdnGraphHeight
        return PointF(xPointLocation, yValue)
    }

    /**
     * Creates the qoe point with the x and y location provided
     *
     * @param xPointLocation - the x location of the point
     * @param qoe        - the qoe value
     * @return - a pointF with it's x and y coordinates relative to the graph
     */
    private fun createQoePoint(xPointLocation: Float, qoe: Float): PointF {
        val qoeToShow = min(maxQoe, qoe)
        // With the -3..3 defaults, a QoE of 0 maps to (0 + 3) / 6 = half height. Values above
        // maxQoe are pinned to the top; values below minQoe fall under the origin.
        val yValue = mOrigin.y - (qoeToShow - minQoe) / (maxQoe - minQoe) * cdnGraphHeight
        return PointF(xPointLocation, yValue)
    }

    /**
     * Draws all the horizontal and vertical lines for the given graph.
     *
     * @param canvas - canvas to draw on
     */
    private fun drawAxes(canvas: Canvas) {
        // The 50 px left offset matches the 50 px taken off cdnGraphWidth in init, and the 30 px
        // below the origin matches BOTTOM_AXIS_MARGIN.
        val left = mOrigin.x - LEFT_AXIS_MARGIN
        val top = mOrigin.y + BOTTOM_AXIS_MARGIN - height
        val right = mOrigin.x - LEFT_AXIS_MARGIN + width
        val bottom = mOrigin.y + BOTTOM_AXIS_MARGIN

        canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), rectPaint)

        // Horizontal axis lines with their labels
        axisTextPaint.textAlign = Paint.Align.RIGHT
        // The inclusive range draws NUM_Y_LABELS + 1 lines, from the origin up to cdnGraphHeight
        // above it.
        for (i in 0..NUM_Y_LABELS) {
            // Integer division truncates the step. 500 / 10 = 50 is exact, but a range of 505
            // would still step by 50, so the top line would read 500 while representing 505.
            val currentLatency = (minLatency + (maxLatency - minLatency) / NUM_Y_LABELS * i)
            // Float step: 6 / 10 = 0.6, giving labels -3.00, -2.40 ... 3.00.
            val currentQoE: Float = minQoe + (maxQoe - minQoe) / NUM_Y_LABELS * i
            val currentBandwidth = (minBandwidth + (maxBandwidth - minBandwidth) / NUM_Y_LABELS * i)
            val latencyLabel = currentLatency.toString()
            val qoeLabel = String.format("%.2f", currentQoE)
            val bandwidthLabel = currentBandwidth.toString()
            val axisPoint = PointF(mOrigin.x, mOrigin.y - i.toFloat() / NUM_Y_LABELS * cdnGraphHeight)
            if (config.graphType == CdnGraphType.SHOW_BANDWIDTH) {
                drawHorizontalAxis(canvas, axisPoint, bandwidthLabel, latencyLabel, axisLinePaint, axisTextPaint)
            } else {
                drawHorizontalAxis(canvas, axisPoint, qoeLabel, latencyLabel, axisLinePaint, axisTextPaint)
            }
        }
    }

    /**
     * Draws all of the text that is on the graph including current qoe/bandwidth, latency and the
     * current cdn we're pulling segments from.
     *
     * @param canvas    - The canvas to draw on
     * @param collector - The collector with all the qoe/bandwidth and latency data
     */
    private fun drawText(canvas: Canvas, collector: DiagnosticDataCollector) {
        if (config.graphType == CdnGraphType.SHOW_BANDWIDTH) {
            drawBandwidthText(canvas, collector)
        } else {
            drawQoeText(canvas, collector)
        }
        drawLatencyText(canvas, collector)
        drawCdnText(canvas, collector)
    }

    /**
     * Draws the QoE text in the top  left of the graph
     *
     * @param collector - The collector with all the QoE data
     * @param canvas    - the canvas to draw on
     */
    private fun drawQoeText(canvas: Canvas, collector: DiagnosticDataCollector) {
        var qoeString = QOE
        // With no data only the prefix is shown. The latest point is the set's last element in its
        // ordering.
        if (!collector.aggregatedDataPoints.isEmpty()) {
            val latestPoint = collector.aggregatedDataPoints.last()
            qoeString = String.format("%s%.2f", QOE, latestPoint.qoeValue)
        }
        // The baseline sits 20 px above the plot top. The CDN name uses 40 px, so it sits above
        // this line.
        canvas.drawText(qoeString, mOrigin.x, mOrigin.y - cdnGraphHeight - 20f, qoePaint)
    }

    /**
     * Draws the bandwidth text in the top  left of the graph
     *
     * @param collector - The collector with all the qoe/bandwidth and latency data
     * @param canvas    - the canvas to draw on
     */
    private fun drawBandwidthText(canvas: Canvas, collector: DiagnosticDataCollector) {
        var bandwidthText = BANDWIDTH
        if (!collector.aggregatedDataPoints.isEmpty()) {
            val latestPoint = collector.aggregatedDataPoints.last()
            // The value is converted from bits per second to kilobits to match the Kbps suffix and
            // the axis units.
            val bandwidthValue = DataUnit.BITS.toKiloBits(latestPoint.aggregatedBandwidthBps)
            bandwidthText = String.format("%s%s Kbps", BANDWIDTH, bandwidthValue)
        }
        canvas.drawText(bandwidthText, mOrigin.x, mOrigin.y - cdnGraphHeight - 20f, bandwidthPaint)
    }

    /**
     * Draws the latency text at the top right of the graph
     *
     * @param collector - The collector with all the qoe/bandwidth and latency data
     * @param canvas    - the canvas to draw on
     */
    private fun drawLatencyText(canvas: Canvas, collector: DiagnosticDataCollector) {
        var latencyText = LATENCY
        if (!collector.aggregatedDataPoints.isEmpty()) {
            val latestPoint = collector.aggregatedDataPoints.last()
            val latencyValue = latestPoint.aggregatedLatencyMillis
            latencyText = String.format("%s%s ms", LATENCY, latencyValue)
        }

        val bounds = Rect()
        latencyPaint.getTextBounds(latencyText, 0, latencyText.length, bounds)
        // Right-aligns the text 3 px inside the plot's right edge using the measured text width.
        val xLocation = mOrigin.x + cdnGraphWidth - abs(bounds.left - bounds.right) - 3f

        canvas.drawText(latencyText, xLocation, mOrigin.y - cdnGraphHeight - 20f, latencyPaint)
    }

    /**
     * Draws the CDN name at the top  center of the graph
     *
     * @param collector - The collector which allows us to query the data repository for which cdn we're currently downloading from
     * @param canvas    - the canvas to draw on
     */
    private fun drawCdnText(canvas: Canvas, collector: DiagnosticDataCollector) {
        val context = collector.context
        val contentUrlSelector = context.contentUrlSelector
        var cdnText = CDN
        // With no selector, only the "CDN: " prefix is drawn.
        if (contentUrlSelector != null) {
            val cdn = contentUrlSelector.currentContentUrl
            cdnText += cdn.cdnName
        }

        val bounds = Rect()
        cdnPaint.getTextBounds(cdnText, 0, cdnText.length, bounds)
        // Centers the text horizontally over the plot width.
        val xLocation = mOrigin.x + cdnGraphWidth / 2 - abs(bounds.left - bounds.right) / 2

        canvas.drawText(cdnText, xLocation, mOrigin.y - cdnGraphHeight - 40f, cdnPaint)
    }

    /**
     * Draws the labels at the bottom of the axis for each vertical line.
     *
     * @param originMillis - the time in milliseconds of the first label
     * @param canvas    - the canvas we draw on
     */
    private fun drawLabels(canvas: Canvas, originMillis: Long) {
        var xValue = mOrigin.x
        val timeInterval = 30000L
        var labelMilli = originMillis
        // Resets the alignment that drawAxes left at RIGHT.
        axisTextPaint.textAlign = Paint.Align.CENTER
        // Ten labels 30 seconds apart, assuming each tenth of the width spans 30 s. For a width of
        // 1000 px, labels sit 99.5 px apart and read origin, +30 s, ... +270 s.
        for (i in 0 until NUM_LABELS) {
            val axisPoint = PointF(xValue, mOrigin.y)
            val label = TimeSpan.fromMilliseconds(labelMilli).toString(TimeUnit.SECONDS)
            drawXAxisLabel(canvas, axisPoint, label, axisTextPaint)
            xValue += (cdnGraphWidth - 5f) / NUM_LABELS
            labelMilli += timeInterval
        }
    }

    companion object {
        private const val NUM_Y_LABELS = 10
        private const val MAX_LATENCY = 500
        private const val MIN_LATENCY = 0
        private const val MAX_BANDWIDTH = 50000
        private const val MIN_BANDWIDTH = 0
        private const val MAX_QOE = 3.0f
        private const val MIN_QOE = -3.0f
        private const val TOP_AXIS_MARGIN = 100
        private const val BOTTOM_AXIS_MARGIN = 30
        private val COLOR_VIOLET = Color.rgb(238, 130, 238)
        private val COLOR_SKY_BLUE = Color.rgb(135, 206, 250)
        private val COLOR_LATENCY = COLOR_VIOLET
        private val COLOR_BANDWIDTH = COLOR_SKY_BLUE
        /**
         * QoE and bandwidth share a color because graphType shows only one of them at a time.
         */
        private val COLOR_QOE = COLOR_BANDWIDTH
        private const val BANDWIDTH = "Avg Bandwidth: "
        private const val LATENCY = "Avg Latency: "
        private const val QOE = "QoE Value: "
        private const val CDN = "CDN: "
    }
}
